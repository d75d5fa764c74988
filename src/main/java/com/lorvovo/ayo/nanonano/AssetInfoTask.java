/*
 * A LocalInfoTask whose source is an opened asset; only the step that turns the source into a
 * stream differs.
 */
package com.lorvovo.ayo.nanonano;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a bundled asset, given its AssetFileDescriptor.
 */
public class AssetInfoTask extends LocalInfoTask
{
	public AssetInfoTask( TagListener listener )
	{
		super( listener );
	}

	@Override
	InputStream open( Object source ) throws IOException
	{
		// Any other source type fails this cast with ClassCastException.
		return ( (AssetFileDescriptor)source ).createInputStream();
	}
}
