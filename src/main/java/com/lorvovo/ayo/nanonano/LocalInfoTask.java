/*
 * Reads the whole file on a background thread, parses the bytes with TrackTags.read and gives the
 * tags to the listener on the main thread.
 */
package com.lorvovo.ayo.nanonano;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track's file, given its path.
 */
public class LocalInfoTask extends InfoLoadingTask
{
	private final TagListener listener;

	public LocalInfoTask( TagListener listener )
	{
		this.listener = listener;
	}

	/**
	 * Opens the source as a file path. The stream is closed by readAll.
	 */
	InputStream open( Object source ) throws IOException
	{
		return new FileInputStream( (String)source );
	}

	@Override
	protected Object doInBackground( Object... sources )
	{
		try
		{
			return TrackTags.read( readAll( open( sources[0] ) ) );
		}
		catch ( IOException e )
		{
			return e;
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		// A failed read is handed on as null, whatever the IOException was.
		listener.onTrackTags( result instanceof TrackTags ? (TrackTags)result : null );
	}
}
