/*
 * Parses a Shoutcast status page into listener counts, status, bitrate and song title. parse gives
 * a new object per page; empty() gives one shared placeholder for when there is none.
 */
package com.lorvovo.ayo.nanonano;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A Shoutcast station's status as its status page (7.html) gives it: one line of current
 * listeners, status (0 = offline), peak, max and unique listeners, bitrate and song title.
 */
public class ShoutcastInfo
{
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();
	/**
	 * Each number has at most nine digits, so parseInt can't overflow an int; DOTALL lets the
	 * title run over line breaks.
	 */
	private static final Pattern STATUS_LINE =
			Pattern.compile( "(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(\\d{1,9}),(.*)", Pattern.DOTALL );

	public int currentListeners;
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Starts as "", so empty() and a page with no title both give an empty string.
	 */
	private String songTitle = "";

	/**
	 * The one "no station data" value; callers compare with it by identity.
	 */
	public static ShoutcastInfo empty()
	{
		return EMPTY;
	}

	public String getSongTitle()
	{
		return songTitle;
	}

	/**
	 * Reads the text of a status page; null when it holds no status line.
	 */
	static ShoutcastInfo parse( String html )
	{
		// Tags are stripped and the rest is trimmed before the whole text is matched.
		// "<html><body>3,1,5,32,2,128,Loopback Trio - Night</body></html>" yields 3 current
		// listeners, status 1, peak 5, max 32, 2 unique, 128 kbps and that title.
		Matcher values = STATUS_LINE.matcher( html.replaceAll( "<[^>]*>", "" ).trim() );
		if ( !values.matches() )
		{
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		info.currentListeners = Integer.parseInt( values.group( 1 ) );
		info.status = Integer.parseInt( values.group( 2 ) );
		info.peakListeners = Integer.parseInt( values.group( 3 ) );
		info.maxListeners = Integer.parseInt( values.group( 4 ) );
		info.uniqueListeners = Integer.parseInt( values.group( 5 ) );
		info.bitrate = Integer.parseInt( values.group( 6 ) );
		info.songTitle = values.group( 7 ).trim();
		return info;
	}
}
