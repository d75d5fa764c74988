/*
 * Runs the info-loading tasks against real inputs: a loopback station whose status page describes
 * a live stream, and small MP3 files carrying hand-built ID3v2.3 or ID3v1 tags. Every callback
 * appends to answers. run waits for the task, idles the main looper so that results are delivered,
 * and returns the first answer. The fallback cases check both the error answer and the empty info
 * that follows it.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Holds callback results in arrival order, including a null TrackTags.
	 */
	private final List<Object> answers = new ArrayList<>();

	private final LiveStreamInfoTask.TrackCallback trackCallback = new LiveStreamInfoTask.TrackCallback()
	{
		public void onInfo( ShoutcastInfo info ) { answers.add( info ); }
		public void onError( String uri, int code ) { answers.add( uri + " " + code ); }
	};

	private final TagListener tagListener = new TagListener()
	{
		public void onTrackTags( TrackTags tags ) { answers.add( tags ); }
	};

	/** Runs the task to its end and delivers its answers; gives the first. */
	private Object run( InfoLoadingTask task, Object source ) throws Exception
	{
		answers.clear();
		// get() blocks until the background work ends; callbacks still wait for the main looper.
		task.execute( source ).get();
		shadowOf( Looper.getMainLooper() ).idle();
		// Throws when nothing was delivered.
		return answers.get( 0 );
	}

	/** A station on loopback that answers its status page (at its root) with status and page. */
	private String station( final int status, final String page ) throws Exception
	{
		HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Only the status page is served; the returned stream URL shares its root, e.g.
		// base/stream and base/7.html.
		server.createContext( "/7.html", exchange -> {
			byte[] body = page.getBytes( "ISO-8859-1" );
			exchange.sendResponseHeaders( status, body.length );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void stationStatusPageGivesListenersBitrateStatusAndSong() throws Exception
	{
		String stream = station( 200, "<html><body>3,1,5,32,2,128,nanonano - Morning, live</body></html>" );
		ShoutcastInfo info = (ShoutcastInfo)run( new LiveStreamInfoTask( trackCallback ), stream );
		assertEquals( 1, answers.size() );
		// The page's six leading numbers map to the fields in this order.
		assertEquals( Arrays.asList( 3, 1, 5, 32, 2, 128 ), Arrays.asList( info.currentListeners, info.status,
				info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate ) );
		// Text after the sixth comma is the song title, commas and all.
		assertEquals( "nanonano - Morning, live", info.getSongTitle() );
	}

	@Test
	public void pageWithoutStationDataErrorPageOrNoStationGivesTheFallback() throws Exception
	{
		String blank = station( 200, "<html><body>Not a station</body></html>" );
		run( new LiveStreamInfoTask( trackCallback ), blank );
		// A page without the numbers gives error -1 for the stream URL, then the empty info.
		assertEquals( Arrays.asList( blank + " -1", ShoutcastInfo.empty() ), answers );

		String failing = station( 500, "<html><body>1,1,1,1,1,1,old</body></html>" );
		run( new LiveStreamInfoTask( trackCallback ), failing );
		// A 500 answer gives -3 even though its page holds data.
		assertEquals( Arrays.asList( failing + " -3", ShoutcastInfo.empty() ), answers );

		// Binds a free loopback port and closes it, so nothing listens there and the connection
		// fails with -2.
		ServerSocket socket = new ServerSocket( 0, 1, InetAddress.getLoopbackAddress() );
		String gone = "http://127.0.0.1:" + socket.getLocalPort() + "/stream";
		socket.close();
		run( new LiveStreamInfoTask( trackCallback ), gone );
		assertEquals( Arrays.asList( gone + " -2", ShoutcastInfo.empty() ), answers );
	}

	/** A text frame of an ID3v2.3 tag: encoding 0 is ISO-8859-1, 1 UTF-16 with its byte order mark. */
	private static void frame( ByteArrayOutputStream tag, String id, int encoding, String text ) throws IOException
	{
		// Java's UTF-16 encoder writes a byte order mark first, which encoding 1 requires.
		byte[] value = text.getBytes( encoding == 1 ? "UTF-16" : "ISO-8859-1" );
		tag.write( id.getBytes( "ISO-8859-1" ) );
		// Four size bytes with only the last one set, then two flag bytes and the encoding byte;
		// the size counts the encoding byte, hence +1, and must stay under 256.
		tag.write( new byte[] { 0, 0, 0, (byte)( value.length + 1 ), 0, 0, (byte)encoding } );
		tag.write( value );
	}

	private File file( String name, byte[]... parts ) throws IOException
	{
		File file = folder.newFile( name );
		try ( FileOutputStream out = new FileOutputStream( file ) )
		{
			for ( byte[] part : parts ) out.write( part );
		}
		return file;
	}

	@Test
	public void assetAndLocalFileGiveArtistAlbumAndYear() throws Exception
	{
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		frame( frames, "TPE1", 1, "Zoë Nano" );
		frame( frames, "TALB", 0, "Bundled Sounds" );
		frame( frames, "TYER", 0, "2026" );
		// Version 3.0 with no flags, then a four-byte syncsafe size of which only the last byte is
		// used, so the frames must stay under 128 bytes.
		byte[] header = { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte)frames.size() };
		File mp3 = file( "chime.mp3", header, frames.toByteArray(), new byte[] { (byte)0xff, (byte)0xfb, 0x10, 0 } );
		// Covers the whole file, as the descriptor of an asset would cover its track.
		AssetFileDescriptor asset = new AssetFileDescriptor(
				ParcelFileDescriptor.open( mp3, ParcelFileDescriptor.MODE_READ_ONLY ), 0, mp3.length() );
		TrackTags tags = (TrackTags)run( new AssetInfoTask( tagListener ), asset );
		assertEquals( Arrays.asList( "Zoë Nano", "Bundled Sounds", "2026" ), Arrays.asList( tags.artist, tags.album, tags.year ) );

		// An ID3v1 tag is the file's last 128 bytes: TAG, then the title from byte 3, artist from
		// 33, album from 63 and year from 93, zero-padded.
		byte[] v1 = new byte[128];
		System.arraycopy( "TAGMorning".getBytes( "ISO-8859-1" ), 0, v1, 0, 10 );
		System.arraycopy( "nanonano".getBytes( "ISO-8859-1" ), 0, v1, 33, 8 );
		System.arraycopy( "Remote Sounds".getBytes( "ISO-8859-1" ), 0, v1, 63, 13 );
		System.arraycopy( "2025".getBytes( "ISO-8859-1" ), 0, v1, 93, 4 );
		// The audio bytes come first, so the tag sits at the end of the file.
		File local = file( "evening.mp3", new byte[] { (byte)0xff, (byte)0xfb, 0x10, 0 }, v1 );
		tags = (TrackTags)run( new LocalInfoTask( tagListener ), local.getPath() );
		assertEquals( Arrays.asList( "Morning", "nanonano", "Remote Sounds", "2025" ),
				Arrays.asList( tags.title, tags.artist, tags.album, tags.year ) );
	}

	@Test
	public void fileWithoutTagsOrNoFileGivesTheFallback() throws Exception
	{
		String bare = file( "bare.mp3", new byte[] { (byte)0xff, (byte)0xfb, 0x10, 0 } ).getPath();
		// A file with no tag and a missing file both give a null TrackTags.
		assertNull( run( new LocalInfoTask( tagListener ), bare ) );
		assertNull( run( new LocalInfoTask( tagListener ), bare + ".gone" ) );
	}
}
