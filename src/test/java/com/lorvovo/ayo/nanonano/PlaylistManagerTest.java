/*
 * Tests each screen's playlist manager by calling its onHandleIntent directly with EXPAND, LOAD,
 * SAVE and CANCEL intents, while a loopback server answers the one remote M3U playlist. Replies
 * arrive as local broadcasts; receivers registered for every screen collect them in one list,
 * which replies() turns into text and then clears. Managers are reached by class name and
 * reflection because each screen has its own manager class. service() seeds the manager's static
 * current playlist and a fresh AudioService before each call, so every handle starts from a known
 * template.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** The playlist managers, driven by their intents, against a content server on loopback. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Extra keys share this prefix for every manager; only the actions carry the screen's name.
	 */
	private static final String EXTRA = "com.lorvovo.ayo.nanonano.PlaylistManager.extra.";
	/**
	 * Relative entries resolve against the playlist's URL: ../media/morning.mp3 under
	 * base/playlists/radio.m3u gives base/media/morning.mp3, and the entry with duration -1 is
	 * expected as a STREAM.
	 */
	private static final String M3U = "#EXTM3U\n#EXTINF:1,Morning\n../media/morning.mp3\n#EXTINF:-1,Night radio\n../stream/night\n";
	private static final String[] SCREENS = { "Audio331156", "Audio331276", "Audio331280", "Audio331285", "Audio331287", "Audio517238" };

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Counted down by the first M3U request, so a test knows that the expansion reached the
	 * network.
	 */
	private final CountDownLatch requested = new CountDownLatch( 1 );
	/**
	 * While hold is set, the handler waits on this before answering; the cleanup opens it.
	 */
	private final CountDownLatch release = new CountDownLatch( 1 );
	private volatile boolean hold;
	private HttpServer server;
	private AudioService player;
	private String base;

	@Before
	public void startServer() throws Exception
	{
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// Only this path is served, and others get HttpServer's default 404; with no executor set,
		// requests run on the server's own thread.
		server.createContext( "/playlists/radio.m3u", exchange -> {
			// Counted down before any holding, so the waiting test wakes even while the answer is
			// held.
			requested.countDown();
			try
			{
				if ( hold ) release.await( 10, TimeUnit.SECONDS );
				byte[] body = M3U.getBytes( "UTF-8" );
				exchange.sendResponseHeaders( 200, body.length );
				try ( OutputStream out = exchange.getResponseBody() ) { out.write( body ); }
			}
			catch ( Exception e )
			{
				// Any failure, including a client that went away, closes the exchange without a
				// body.
				exchange.close();
			}
		} );
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		System.setProperty( "com.lorvovo.ayo.nanonano.BASE_URL", base );
		// One receiver per screen listens for that screen's five reply actions; all of them feed
		// the same list, so replies keep their arrival order.
		for ( String screen : SCREENS )
		{
			IntentFilter filter = new IntentFilter();
			for ( String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" } )
				filter.addAction( prefix( screen ) + "broadcast." + name );
			filter.addCategory( Intent.CATEGORY_DEFAULT );
			LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver() {
				@Override
				public void onReceive( Context context, Intent intent )
				{
					broadcasts.add( intent );
				}
			}, filter );
		}
	}

	@After
	public void stopServer()
	{
		// Opens the latch first so that a held handler finishes before the server stops.
		release.countDown();
		server.stop( 0 );
		System.clearProperty( "com.lorvovo.ayo.nanonano.BASE_URL" );
	}

	private static String prefix( String screen )
	{
		// e.g. Audio331156 gives com.lorvovo.ayo.nanonano.Audio331156.PlaylistManager.
		return "com.lorvovo.ayo.nanonano." + screen + ".PlaylistManager.";
	}

	private static Class<? extends IntentService> manager( String screen ) throws Exception
	{
		return Class.forName( "com.lorvovo.ayo.nanonano." + screen + "_PlaylistManager" ).asSubclass( IntentService.class );
	}

	/**
	 * A null type means a method with no parameters; the null receiver works because the methods
	 * are static.
	 */
	private static Object call( String screen, String method, Class<?> type, Object arg ) throws Exception
	{
		Method m = type == null ? manager( screen ).getDeclaredMethod( method ) : manager( screen ).getDeclaredMethod( method, type );
		m.setAccessible( true );
		return type == null ? m.invoke( null ) : m.invoke( null, arg );
	}

	private Intent intent( String screen, String action )
	{
		Intent intent = new Intent( prefix( screen ) + "action." + action );
		// Every action names the same per-screen file, e.g. Audio331156_playlist.json in the app's
		// files folder.
		intent.putExtra( EXTRA + "FILENAME", screen + "_playlist.json" );
		if ( "EXPAND".equals( action ) )
		{
			// EXPAND carries four array resource ids looked up by name, e.g.
			// Audio331156_track_titles; getIdentifier gives 0 when a name is absent.
			for ( String[] kind : new String[][] { { "FILES", "files" }, { "TITLES", "titles" }, { "DESCRIPTIONS", "descriptions" }, { "TRACK_TYPES", "types" } } )
				intent.putExtra( EXTRA + kind[0] + "_RES_ID", app.getResources().getIdentifier( screen + "_track_" + kind[1], "array", app.getPackageName() ) );
			// With this set, a successful EXPAND replies PLAYLIST_EXPANDED and then
			// PLAYLIST_SAVED.
			intent.putExtra( EXTRA + "SAVE_AFTER_EXPANDING", true );
		}
		return intent;
	}

	/** Seeds the manager and AudioService with a screen's playlist template; starts a manager. */
	private IntentService service( String screen ) throws Exception
	{
		// The template fixes the key, id and author that the expanded playlist must keep.
		Playlist.PlaylistExpander template = new Playlist.PlaylistExpander( app );
		template.key = screen + "/playlist";
		template.playlistId = "com.lorvovo.ayo.nanonano." + screen;
		template.author = "author of " + screen;
		Playlist seed = template.build();
		call( screen, "setCurrentPlaylist", Playlist.class, seed );
		// A fresh AudioService each time replaces player, so identity checks use the newest one.
		player = Robolectric.buildService( AudioService.class ).create().get();
		player.setPlaylist( seed );
		return Robolectric.buildService( manager( screen ) ).create().get();
	}

	private void handle( IntentService service, Intent intent ) throws Exception
	{
		// onHandleIntent is protected, so reflection runs it on the test thread, and the call
		// returns only once the manager is done.
		Method onHandleIntent = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
		onHandleIntent.setAccessible( true );
		onHandleIntent.invoke( service, intent );
		// LocalBroadcastManager delivers through the main looper, so replies reach the list only
		// after this idle.
		shadowOf( Looper.getMainLooper() ).idle();
	}

	private String replies()
	{
		StringBuilder text = new StringBuilder();
		for ( Intent intent : broadcasts )
		{
			String action = intent.getAction();
			// Keeps the action's last segment and any STATUS extra, e.g.
			// broadcast.PLAYLIST_NOT_LOADED with STATUS STALE gives PLAYLIST_NOT_LOADED:STALE.
			text.append( action.substring( action.lastIndexOf( '.' ) + 1 ) );
			if ( intent.hasExtra( EXTRA + "STATUS" ) ) text.append( ':' ).append( intent.getStringExtra( EXTRA + "STATUS" ) );
			text.append( ' ' );
		}
		broadcasts.clear();
		return text.toString().trim();
	}

	private PlaylistStatus status( String screen ) throws Exception
	{
		return (PlaylistStatus) call( screen, "readStatus", ContextWrapper.class, app );
	}

	@Test
	public void expandFetchesTheRemotePlaylistSavesAndLoadsIt() throws Exception
	{
		String screen = "Audio331156";
		handle( service( screen ), intent( screen, "EXPAND" ) );
		assertEquals( "PLAYLIST_EXPANDED PLAYLIST_SAVED", replies() );
		assertEquals( PlaylistStatus.SAVED, status( screen ) );
		Playlist expanded = Audio331156_PlaylistManager.getCurrentPlaylist();
		assertEquals( "com.lorvovo.ayo.nanonano.Audio331156", expanded.id );
		assertEquals( "author of Audio331156", expanded.author );
		StringBuilder tracks = new StringBuilder();
		for ( AudioItem item : expanded.items )
			tracks.append( item.type ).append( ' ' ).append( item.uri ).append( ' ' ).append( item.title ).append( '\n' );
		// The last two tracks are the M3U's entries, resolved against the server's base URL.
		assertEquals( "ASSET chime.mp3 Chime\n"
				+ "URL " + base + "media/evening.mp3 Evening\n"
				+ "STREAM " + base + "stream nanonano radio\n"
				+ "URL " + base + "media/morning.mp3 Morning\n"
				+ "STREAM " + base + "stream/night Night radio\n", tracks.toString() );
		assertTrue( "AudioService plays the expanded playlist", expanded == player.getPlaylist() );

		// LOAD reads the stored file back while it is younger than the max age.
		Audio331156_PlaylistManager.setCurrentPlaylist( null );
		Intent load = intent( screen, "LOAD" );
		// One day in milliseconds: 86400000.
		load.putExtra( EXTRA + "MAX_AGE_MILLISECS", 86400000L );
		handle( service( screen ), load );
		assertEquals( "PLAYLIST_LOADED", replies() );
		assertEquals( PlaylistStatus.FRESH, status( screen ) );
		assertTrue( expanded.hasSameTracks( Audio331156_PlaylistManager.getCurrentPlaylist() ) );
		assertEquals( "audio", Audio331156_PlaylistManager.getCurrentPlaylist().audioFolder );

		// Too old, then missing: PLAYLIST_NOT_LOADED with the reason.
		File file = new File( app.getFilesDir(), screen + "_playlist.json" );
		// Two days back is older than the one-day max age, so the same LOAD now replies STALE.
		assertTrue( file.setLastModified( System.currentTimeMillis() - 2 * 86400000L ) );
		handle( service( screen ), load );
		assertEquals( "PLAYLIST_NOT_LOADED:STALE", replies() );
		assertTrue( file.delete() );
		handle( service( screen ), load );
		assertEquals( "PLAYLIST_NOT_LOADED:NOT_FOUND", replies() );

		// SAVE writes whatever the current playlist is.
		Audio331156_PlaylistManager.setCurrentPlaylist( expanded );
		handle( service( screen ), intent( screen, "SAVE" ) );
		assertEquals( "PLAYLIST_SAVED", replies() );
		assertTrue( file.exists() );
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception
	{
		String screen = "Audio331156";
		// The server holds the M3U answer until the cleanup, so the expansion can end only through
		// CANCEL.
		hold = true;
		IntentService service = service( screen );
		// EXPAND runs on its own thread because it blocks on the held request.
		Thread expanding = new Thread( () -> {
			try
			{
				Method onHandleIntent = IntentService.class.getDeclaredMethod( "onHandleIntent", Intent.class );
				onHandleIntent.setAccessible( true );
				onHandleIntent.invoke( service, intent( screen, "EXPAND" ) );
			}
			catch ( Exception e )
			{
				throw new RuntimeException( e );
			}
		} );
		expanding.start();
		// Waits until the request is in flight, so CANCEL hits a running expansion.
		assertTrue( requested.await( 10, TimeUnit.SECONDS ) );
		assertTrue( Audio331156_PlaylistManager.isBusy( app ) );
		// CANCEL goes through onStartCommand on the test thread while onHandleIntent is still busy
		// on the other one.
		service.onStartCommand( new Intent( prefix( screen ) + "action.CANCEL" ), 0, 2 );
		// Five seconds is less than the server's ten-second hold, so the thread can only have
		// ended through the cancel.
		expanding.join( 5000 );
		assertFalse( expanding.isAlive() );
		// The error reply was sent from the expanding thread and reaches the list only through the
		// main looper.
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( "ERROR:CANCELLED_EXPANDING", replies() );
	}

	@Test
	public void anUnreachableSourceEndsInError() throws Exception
	{
		// Stopped before the request, so the connection fails instead of getting a 404.
		server.stop( 0 );
		String screen = "Audio331156";
		handle( service( screen ), intent( screen, "EXPAND" ) );
		assertEquals( "ERROR:ERROR_EXPANDING", replies() );
		assertEquals( PlaylistStatus.ERROR_EXPANDING, status( screen ) );
		assertFalse( new File( app.getFilesDir(), screen + "_playlist.json" ).exists() );
	}

	/** Each manager is its own code: each expands, saves, loads and stops a cancelled EXPAND. */
	@Test
	public void everyManagerExpandsLoadsAndCancels() throws Exception
	{
		for ( String screen : SCREENS )
		{
			handle( service( screen ), intent( screen, "EXPAND" ) );
			assertEquals( screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", replies() );
			Playlist expanded = (Playlist) call( screen, "getCurrentPlaylist", null, null );
			assertEquals( screen, 5, expanded.size() );
			assertTrue( screen, expanded == player.getPlaylist() );
			handle( service( screen ), intent( screen, "LOAD" ) );
			assertEquals( screen, "PLAYLIST_LOADED", replies() );
			assertNotNull( screen, call( screen, "getCurrentPlaylist", null, null ) );
			IntentService service = service( screen );
			// CANCEL arrives before EXPAND is handled, and that EXPAND is still expected to stop
			// at once.
			service.onStartCommand( new Intent( prefix( screen ) + "action.CANCEL" ), 0, 2 );
			handle( service, intent( screen, "EXPAND" ) );
			assertEquals( screen, "ERROR:CANCELLED_EXPANDING", replies() );
			assertEquals( screen, PlaylistStatus.CANCELLED_EXPANDING, status( screen ) );
		}
	}
}
