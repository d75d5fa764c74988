/*
 * Gives subclasses readAll, which drains a stream into a byte array in 8 KB reads.
 */
package com.lorvovo.ayo.nanonano;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A screen's track-info lookup: it reads in the background and answers on the main thread, and the
 * screen keeps it to cancel it when the progress dialog goes. A result that is an Exception is the
 * lookup's failure.
 */
public abstract class InfoLoadingTask extends AsyncTask<Object, Void, Object>
{
	/**
	 * The stream is closed in every case, also when a read throws, so callers pass a freshly
	 * opened stream and must not reuse it. An empty stream gives an empty array.
	 */
	static byte[] readAll( InputStream in ) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for ( int count; ( count = in.read( buffer ) ) != -1; )
			{
				out.write( buffer, 0, count );
			}
			return out.toByteArray();
		}
		finally
		{
			in.close();
		}
	}
}
