package com.lorvovo.ayo.nanonano;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the tags of a track's file, given its path.
 */
public class LocalInfoTask extends InfoLoadingTask
{
	private final InfoApi api;
	private final TagListener listener;
	private String file;

	public LocalInfoTask( InfoApi api )
	{
		this.api = api;
		this.listener = null;
	}

	public LocalInfoTask( TagListener listener )
	{
		this.api = null;
		this.listener = listener;
	}

	InputStream open( Object source ) throws IOException
	{
		file = (String)source;
		return new FileInputStream( file );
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
		if ( listener != null )
		{
			listener.onTrackTags( result instanceof TrackTags ? (TrackTags)result : null );
		}
		else if ( result instanceof Exception )
		{
			api.onInfoException( (Exception)result, file, null );
		}
		else
		{
			api.onInfoLoaded( file, null, (TrackTags)result );
		}
	}

	@Override
	protected void onCancelled()
	{
		if ( api != null )
		{
			api.onInfoCancelled( file, null );
		}
	}
}
