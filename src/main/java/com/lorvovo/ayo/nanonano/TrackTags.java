/*
 * Parses title, artist, album and year from a track's bytes. read tries the ID3v2 header first
 * and, when it is there, walks its frames with size and text. Only when it is absent does read
 * look for the 128-byte ID3v1 block at the end.
 */
package com.lorvovo.ayo.nanonano;

import java.nio.charset.Charset;

/**
 * The tags that a track's file holds: an ID3v2.3/2.4 tag at its start or an ID3v1 tag at its end.
 * A tag that is missing is "".
 */
public class TrackTags
{
	public String title = "";
	public String artist = "";
	public String album = "";
	public String year = "";

	/**
	 * Null when the bytes hold neither tag.
	 */
	static TrackTags read( byte[] data )
	{
		TrackTags tags = new TrackTags();
		// Versions below 2.3 use 3-byte frame ids and aren't read; a 2.3 or later header wins even
		// when no frame gives a value.
		if ( data.length >= 10 && "ID3".equals( text( data, 0, 3, "ISO-8859-1" ) ) && data[3] >= 3 )
		{
			int version = data[3];
			// The tag size at offset 6 is syncsafe and leaves out the 10-byte header; end is
			// clamped, so a cut-off file isn't read past its last byte.
			int end = Math.min( data.length, 10 + size( data, 6, true ) );
			int pos = 10;
			if ( ( data[5] & 0x40 ) != 0 )
			{
				// The extended header: v2.4 counts itself in its size, v2.3 does not.
				pos += version == 4 ? size( data, pos, true ) : 4 + size( data, pos, false );
			}
			// A zero byte where a frame id should be starts the padding, which ends the frames.
			while ( pos + 10 <= end && data[pos] != 0 )
			{
				String id = text( data, pos, 4, "ISO-8859-1" );
				// Frame sizes are syncsafe only in v2.4: the bytes 00 00 02 01 give 257 there and
				// 513 in v2.3.
				int length = size( data, pos + 4, version == 4 );
				int start = pos + 10;
				// pos moves past the frame before the checks, so continue goes straight to the
				// next frame.
				pos = start + length;
				if ( length < 0 || pos > end )
				{
					break;
				}
				// Only non-empty text frames (ids beginning with T) are decoded; their first byte
				// picks the encoding.
				if ( length < 1 || id.charAt( 0 ) != 'T' )
				{
					continue;
				}
				String[] charsets = { "ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8" };
				String value = text( data, start + 1, length - 1, charsets[data[start] & 3] );
				if ( id.equals( "TIT2" ) )
				{
					tags.title = value;
				}
				else if ( id.equals( "TPE1" ) )
				{
					tags.artist = value;
				}
				else if ( id.equals( "TALB" ) )
				{
					tags.album = value;
				}
				else if ( id.equals( "TYER" ) || id.equals( "TDRC" ) )
				{
					// TDRC may hold a full timestamp; only its first four characters, the year,
					// are kept.
					tags.year = value.length() > 4 ? value.substring( 0, 4 ) : value;
				}
			}
			return tags;
		}
		// ID3v1 fields are fixed: title at 3, artist at 33 and album at 63, each 30 bytes, and
		// year at 93 for 4 bytes.
		int v1 = data.length - 128;
		if ( v1 >= 0 && "TAG".equals( text( data, v1, 3, "ISO-8859-1" ) ) )
		{
			tags.title = text( data, v1 + 3, 30, "ISO-8859-1" );
			tags.artist = text( data, v1 + 33, 30, "ISO-8859-1" );
			tags.album = text( data, v1 + 63, 30, "ISO-8859-1" );
			tags.year = text( data, v1 + 93, 4, "ISO-8859-1" );
			return tags;
		}
		return null;
	}

	/**
	 * A big-endian size of four bytes; a syncsafe one keeps seven bits of each.
	 */
	private static int size( byte[] data, int pos, boolean syncsafe )
	{
		int shift = syncsafe ? 7 : 8;
		int size = 0;
		for ( int i = pos; i < pos + 4 && i < data.length; i++ )
		{
			size = ( size << shift ) | ( data[i] & ( syncsafe ? 0x7f : 0xff ) );
		}
		return size;
	}

	/**
	 * The text up to its first NUL (ID3v2.4 parts several values with NULs), trimmed.
	 */
	private static String text( byte[] data, int pos, int length, String charset )
	{
		// The length is clamped to the bytes left, so a field running past the array is cut short
		// instead of throwing.
		String value = new String( data, pos, Math.max( 0, Math.min( length, data.length - pos ) ),
				Charset.forName( charset ) );
		int nul = value.indexOf( '\0' );
		return ( nul >= 0 ? value.substring( 0, nul ) : value ).trim();
	}
}
