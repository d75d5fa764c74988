/*
 * Tests AudioCacheService end to end under Robolectric. setUp starts a loopback HttpServer whose
 * answer depends on the request path, records every cache and downloader broadcast, and creates a
 * fresh service. Each test sends actions through onStartCommand or direct methods. run() then
 * takes the queued service starts in order and calls each worker's onHandleIntent on the test
 * thread, idling the main looper between them so their broadcasts reach received. last() picks the
 * newest broadcast of an action, and await() polls for results that settle on other threads.
 */
package com.lorvovo.ayo.nanonano;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/** The cache service's jobs against an HTTP server on loopback; started services are run in turn. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * P prefixes every action name and X every extra key, so X + "FROM_URI" is the full extra
	 * name.
	 */
	private static final String P = "com.lorvovo.ayo.nanonano.", X = P + "extra.";
	/**
	 * Body served for every path that is not 404; setUp sets byte 7 to 42 so the file comparison
	 * checks real content.
	 */
	private final byte[] audio = new byte[ 30000 ];
	/**
	 * Counts requests the server has answered, which shows that a cached URL is not fetched a
	 * second time.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	/**
	 * Holds "slow" responses after their first 1000 bytes; tearDown always counts it down so no
	 * server thread stays blocked.
	 */
	private final CountDownLatch release = new CountDownLatch( 1 );
	/**
	 * Every matching local broadcast, in the order it arrived.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception
	{
		// Clears the static broadcast manager and cache maps so receivers and cache entries from
		// an earlier test do not carry into this one.
		ReflectionHelpers.setStaticField( LocalBroadcastManager.class, "mInstance", null );
		ReflectionHelpers.setStaticField( AudioCacheService.class, "cacheMaps", null );
		audio[ 7 ] = 42;
		// Port 0 lets the system choose a free port, which url() reads back.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// A cached pool lets other requests be served while a slow response waits on release.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.createContext( "/", exchange -> {
			hits.incrementAndGet();
			String path = exchange.getRequestURI().getPath();
			// Any path containing "page" is answered as HTML, which
			// httpErrorsAndPagesEndInErrorWithNoFile expects to end in ERROR.
			exchange.getResponseHeaders().add( "Content-Type", path.contains( "page" ) ? "text/html; charset=utf-8" : "audio/mpeg" );
			// Paths containing "gone" get a 404 with no body (length -1); all others declare the
			// full 30000 bytes.
			exchange.sendResponseHeaders( path.contains( "gone" ) ? 404 : 200, path.contains( "gone" ) ? -1 : audio.length );
			// The first 1000 bytes are flushed before a slow path blocks, so the client sees data
			// and DOWNLOADING is sent. Write errors, such as a client that closed the connection,
			// are ignored.
			try ( OutputStream out = exchange.getResponseBody() )
			{
				out.write( audio, 0, 1000 );
				out.flush();
				if ( path.contains( "slow" ) ) release.await();
				out.write( audio, 1000, audio.length - 1000 );
			}
			catch ( Exception ignored )
			{
			}
		} );
		server.start();
		IntentFilter filter = new IntentFilter();
		// The cache broadcasts carry CATEGORY_DEFAULT, and an intent matches a filter only if the
		// filter lists each of the intent's categories.
		filter.addCategory( Intent.CATEGORY_DEFAULT );
		for ( String action : new String[] { "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "LOADED", "SAVED" } )
			filter.addAction( P + "AudioCache.broadcast." + action );
		for ( String action : new String[] { "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED" } )
			filter.addAction( P + "FileDownloader.broadcast." + action );
		LocalBroadcastManager.getInstance( app ).registerReceiver( new BroadcastReceiver()
		{
			@Override
			public void onReceive( Context context, Intent intent )
			{
				received.add( intent );
			}
		}, filter );
		service = startService();
	}

	@After
	public void tearDown()
	{
		release.countDown();
		server.stop( 0 );
	}

	private AudioCacheService startService()
	{
		// create() runs only onCreate; the instance is then read back through the serviceReference
		// of the binder that onBind returns.
		controller = Robolectric.buildService( AudioCacheService.class ).create();
		return (AudioCacheService) ( (ServiceBinder<?>) controller.get().onBind( new Intent() ) ).serviceReference.get();
	}

	private String url( String name )
	{
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	/** Runs each service that was started, in order, as its worker thread would. */
	private void run()
	{
		// Idles once first, so work posted by the command that queued the services is done before
		// the queue is read.
		shadowOf( getMainLooper() ).idle();
		// After each service runs, the main looper is idled, so its broadcasts are recorded and
		// any services they start join the queue; the loop stops when the queue is empty.
		for ( Intent intent; ( intent = shadowOf( app ).getNextStartedService() ) != null; shadowOf( getMainLooper() ).idle() )
		{
			String name = intent.getComponent().getClassName();
			// Each known worker is built with its intent and run synchronously on this thread;
			// starts of any other component are skipped.
			if ( name.equals( FileDownloader.class.getName() ) ) Robolectric.buildService( FileDownloader.class, intent ).create().get().onHandleIntent( intent );
			if ( name.equals( AudioCacheLoader.class.getName() ) ) Robolectric.buildService( AudioCacheLoader.class, intent ).create().get().onHandleIntent( intent );
			if ( name.equals( AudioCacheSaver.class.getName() ) ) Robolectric.buildService( AudioCacheSaver.class, intent ).create().get().onHandleIntent( intent );
			if ( name.equals( AudioCacheUpdater.class.getName() ) ) Robolectric.buildService( AudioCacheUpdater.class, intent ).create().get().onHandleIntent( intent );
		}
	}

	private void await( BooleanSupplier condition ) throws InterruptedException
	{
		// Polls up to 500 times at 10 ms, about 5 seconds, idling the main looper on each pass; if
		// the condition still fails, the assert fails the test.
		for ( int i = 0; i < 500 && !condition.getAsBoolean(); i++ )
		{
			Thread.sleep( 10 );
			shadowOf( getMainLooper() ).idle();
		}
		assertTrue( condition.getAsBoolean() );
	}

	private Intent last( String action )
	{
		Intent found = null;
		// Later matches replace earlier ones, so the newest wins; the result is null when none
		// arrived.
		for ( Intent intent : received ) if ( intent.getAction().equals( P + action ) ) found = intent;
		return found;
	}

	private void download( String url )
	{
		service.onStartCommand( new Intent( P + "AudioCache.action.DOWNLOAD" ).putExtra( X + "FROM_URI", url ), 0, 1 );
		run();
	}

	@Test
	public void downloadFetchesIntoTheCacheOnceAndPlays() throws Exception
	{
		String url = url( "a.mp3" );
		// An immutable broadcast PendingIntent; once it is sent, its "play" action appears among
		// the app's broadcast intents.
		PendingIntent play = PendingIntent.getBroadcast( app, 0, new Intent( "play" ), PendingIntent.FLAG_IMMUTABLE );
		service.onStartCommand( new Intent( P + "AudioCache.action.DOWNLOAD" ).putExtra( X + "FROM_URI", url )
				.putExtra( X + "AUTOPLAY", true ).putExtra( X + "AUTOPLAY_INTENT", play ), 0, 1 );
		run();
		String path = service.getCachePath( url );
		assertEquals( path, last( "FileDownloader.broadcast.DOWNLOADING" ).getStringExtra( X + "TO_PATH" ) );
		// The last PROGRESS must report all 30000 bytes.
		assertEquals( audio.length, last( "FileDownloader.broadcast.PROGRESS" ).getLongExtra( X + "PROGRESS_BYTES", 0 ) );
		assertEquals( path, last( "AudioCache.broadcast.DOWNLOADED" ).getStringExtra( X + "TO_PATH" ) );
		assertArrayEquals( audio, Files.readAllBytes( new File( path ).toPath() ) );
		CacheItem item = service.getCacheItem( url );
		assertTrue( item.cached );
		assertEquals( CacheItem.CacheState.DOWNLOADED, item.state );
		assertEquals( "play", shadowOf( app ).getBroadcastIntents().get( 0 ).getAction() );
		assertTrue( shadowOf( service ).isForegroundStopped() );

		// Cached and on disk: answered at once, and the download notification goes.
		assertTrue( service.enqueueDownload( url ) );
		run();
		assertEquals( 1, hits.get() );
		assertEquals( path, last( "AudioCache.broadcast.ALREADY_IN_CACHE" ).getStringExtra( X + "TO_PATH" ) );
		assertTrue( shadowOf( service ).isForegroundStopped() );

		// No URI to fetch: refused, and the notification goes as well.
		assertFalse( service.enqueueDownload( "" ) );
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}

	@Test
	public void httpErrorsAndPagesEndInErrorWithNoFile()
	{
		// A 404 and an HTML page must each end in ERROR naming the URL, with no file left at the
		// cache path.
		for ( String url : new String[] { url( "gone.mp3" ), url( "page.mp3" ) } )
		{
			download( url );
			Intent error = last( "AudioCache.broadcast.ERROR" );
			assertEquals( url, error.getStringExtra( X + "FILE" ) );
			assertTrue( error.getStringExtra( X + "ERROR_MESSAGE" ).contains( url ) );
			assertEquals( CacheItem.CacheState.ERROR, service.getCacheItem( url ).state );
			assertFalse( new File( service.getCachePath( url ) ).exists() );
		}
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception
	{
		String url = url( "slow.mp3" );
		service.enqueueDownload( url );
		// Started through its own controller rather than run(), so the download goes on off this
		// thread while the test waits for DOWNLOADING.
		ServiceController<FileDownloader> downloader = Robolectric.buildService( FileDownloader.class, shadowOf( app ).getNextStartedService() ).create().startCommand( 0, 1 );
		await( () -> last( "AudioCache.broadcast.DOWNLOADING" ) != null );
		service.cancelDownload( url );
		// cancelDownload queued a start for the downloader, and that intent is delivered to the
		// running downloader as command 2.
		downloader.withIntent( shadowOf( app ).getNextStartedService() ).startCommand( 0, 2 );
		release.countDown();
		// Idles the downloader's own looper so its queued work finishes, then the main looper so
		// its broadcasts are delivered.
		shadowOf( (Looper) ReflectionHelpers.getField( downloader.get(), "mServiceLooper" ) ).idle();
		shadowOf( getMainLooper() ).idle();
		assertEquals( CacheItem.CacheState.CANCELLED, service.getCacheItem( url ).state );
		assertFalse( new File( service.getCachePath( url ) ).exists() );

		// A cancel with no extras stands for the current download.
		received.clear();
		downloader.withIntent( new Intent( P + "FileDownloader.action.CANCEL" ) ).startCommand( 0, 3 );
		// With no FROM_URI given, CANCELLED names the URL of the download that was last running.
		assertEquals( url, last( "FileDownloader.broadcast.CANCELLED" ).getStringExtra( X + "FROM_URI" ) );
	}

	@Test
	public void deleteRemovesTheFile() throws Exception
	{
		String url = url( "a.mp3" );
		download( url );
		String path = service.getCachePath( url );
		service.onStartCommand( new Intent( P + "AudioCache.action.DELETE" ).putExtra( X + "FROM_URI", url ), 0, 2 );
		// The delete finishes off the main thread, so the test polls for DELETED.
		await( () -> last( "AudioCache.broadcast.DELETED" ) != null );
		assertFalse( new File( path ).exists() );
		assertFalse( service.isCached( url ) );
	}

	@Test
	public void cacheFileOutlivesTheServiceAndMergesAScreensFile() throws Exception
	{
		String a = url( "a.mp3" ), b = url( "b.mp3" ), c = url( "c.mp3" );
		// changeFile queues a loader service, which run() carries out before the download starts.
		service.changeFile( "main.cache" );
		run();
		download( a );
		service.onStartCommand( new Intent( P + "AudioCache.action.SAVE_CACHE" ), 0, 2 );
		// The save is run by hand so the test can act between the file being written and SAVED
		// being handled.
		Intent save = shadowOf( app ).getNextStartedService();
		Robolectric.buildService( AudioCacheSaver.class, save ).create().get().onHandleIntent( save );
		Thread.sleep( 2 ); // a change in the same millisecond as the save's start counts as saved
		service.setStatus( b, CacheItem.CacheState.QUEUED ); // after the file was written, before SAVED arrives
		run();
		assertEquals( "main.cache", last( "AudioCache.broadcast.SAVED" ).getStringExtra( X + "FILENAME" ) );
		// Destroying the service and draining the queue comes before the restart below.
		controller.destroy();
		run();
		// The map held for main.cache is set to null, so the new service has to read the entries
		// back from the file.
		AudioCacheService.registerCacheMap( "main.cache", null );

		service = startService();
		service.changeFile( "main.cache" );
		run();
		assertTrue( service.isCached( a ) );
		// b's QUEUED state was set after the first save wrote its file, yet it is still there
		// after the restart.
		assertEquals( CacheItem.CacheState.QUEUED, service.getCacheItem( b ).state );

		File screenFile = app.getFileStreamPath( "screen.cache" );
		// A screen's cache file: a JSON object keyed by URL with state, cached, fileName and
		// progress.
		Files.write( screenFile.toPath(), ( "{\"" + c + "\":{\"state\":\"DOWNLOADED\",\"cached\":true,\"fileName\":\"c.mp3\",\"progress\":0}}" ).getBytes() );
		// The source file is deleted off the main thread, hence the await; a must still be cached
		// afterwards, so merging adds entries and does not replace the map.
		service.mergeAndDelete( "screen.cache" );
		run();
		await( () -> !screenFile.exists() );
		assertTrue( service.isCached( c ) );
		assertTrue( service.isCached( a ) );
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere()
	{
		String url = url( "a.mp3" );
		service.changeFile( "one.cache" );
		run();
		service.enqueueDownload( url );
		// The download was queued while one.cache was current and runs only after the switch to
		// two.cache.
		service.changeFile( "two.cache" );
		run();
		assertNotNull( last( "AudioCache.broadcast.DOWNLOADED" ) );
		// two.cache does not record it even though DOWNLOADED was sent.
		assertFalse( service.isCached( url ) );
		// Drops the in-memory one.cache so it is loaded from its file, where the download was
		// recorded.
		AudioCacheService.registerCacheMap( "one.cache", null );
		service.changeFile( "one.cache" );
		run();
		assertTrue( service.isCached( url ) );

		// One that fails after the file changed still lets the download notification go.
		service.enqueueDownload( url( "gone.mp3" ) );
		service.changeFile( "three.cache" );
		run();
		assertTrue( shadowOf( service ).isForegroundStopped() );
	}
}
