/*
 * Makes one status-page request in the background and turns the outcome into callbacks on the main
 * thread. The address and failure code are kept in fields for onPostExecute, so each instance
 * serves one run.
 */
package com.lorvovo.ayo.nanonano;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the status page (7.html) of the station that serves a live stream, given the stream's
 * address, and reads its ShoutcastInfo.
 */
public class LiveStreamInfoTask extends InfoLoadingTask
{
	/**
	 * The per-track callback: onInfo with the station's status; on failure, onError with the
	 * stream's address and why (-1 a page without station data, -2 no page, -3 an HTTP error
	 * page), then onInfo with ShoutcastInfo.empty() so that the track's own info still shows.
	 */
	public interface TrackCallback
	{
		void onInfo( ShoutcastInfo info );

		void onError( String uri, int code );
	}

	private final TrackCallback callback;
	private String uri;
	/**
	 * Stays -2 when no response arrived, for example when the address is malformed or the
	 * connection times out.
	 */
	private int code = -2;

	public LiveStreamInfoTask( TrackCallback callback )
	{
		this.callback = callback;
	}

	@Override
	protected Object doInBackground( Object... uris )
	{
		uri = (String)uris[0];
		try
		{
			HttpURLConnection connection =
					(HttpURLConnection)new URL( new URL( uri ), "/7.html" ).openConnection();
			connection.setConnectTimeout( 15000 );
			connection.setReadTimeout( 15000 );
			// A Shoutcast server serves the page, not the stream, only to a browser.
			connection.setRequestProperty( "User-Agent", "Mozilla/5.0" );
			int status = connection.getResponseCode();
			// An error status's body comes from the error stream, which may be null, and the page
			// is then taken as empty.
			InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
			String html = in != null ? new String( readAll( in ), "ISO-8859-1" ) : "";
			// Once a response arrives, only 200 counts as a page. Any other status, a redirect
			// included, fails with -3.
			code = status == HttpURLConnection.HTTP_OK ? -1 : -3;
			if ( code == -3 )
			{
				throw new IOException( "HTTP " + status + " " + connection.getResponseMessage() );
			}
			ShoutcastInfo info = ShoutcastInfo.parse( html );
			return info != null ? info : ShoutcastInfo.empty();
		}
		catch ( IOException e )
		{
			return e;
		}
	}

	@Override
	protected void onPostExecute( Object result )
	{
		// Any other result, such as a caught IOException, takes the error path with the code
		// recorded in the background.
		if ( result instanceof ShoutcastInfo && result != ShoutcastInfo.empty() )
		{
			callback.onInfo( (ShoutcastInfo)result );
		}
		else
		{
			callback.onError( uri, code );
			callback.onInfo( ShoutcastInfo.empty() );
		}
	}
}
