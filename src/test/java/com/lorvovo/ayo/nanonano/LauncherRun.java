/*
 * Drives the app end to end under Robolectric. A loopback HTTP server supplies network content,
 * and each service is built once and kept in a map by class name. Binds are wired to those same
 * instances, and the launcher activity is resolved from the manifest. waitFor pumps the main
 * looper and hands each queued start request to its service until a condition holds, so the screen
 * fills as it would on a device. start must run before launch because it sets the base URL, the
 * track length and the bindings, and end undoes all of it after each test.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app as its user does: the launcher that the manifest declares, with the services it
 * binds and starts running for real. Run alone it prints what the launcher shows and saves a
 * screenshot (target/launcher.png):  mvn -B test -Dtest=LauncherRun
 * Robolectric's MediaPlayer reads no media: the track length a device would read is supplied here.
 * The playlists' network content comes from loopback: stubs/server/files and a station page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherRun {
	/**
	 * Every data source reports this length: 185000 ms, which is 3:05 on a clock.
	 */
	static final int TRACK_LENGTH_MS = 185000;
	/**
	 * Served for any request path ending in /7.html; the six numbers come before the song title,
	 * in the order TrackInfoTest reads them: current listeners, status, peak, max, unique
	 * listeners and bitrate.
	 */
	static final String STATION_PAGE = "<html><body>3,1,5,32,2,128,Loopback Trio - Night</body></html>";

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by service class name; deliver replaces an entry once its service has stopped itself.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Raised before each start command, so the first delivered intent gets start id 1.
	 */
	private int startId;
	/**
	 * waitFor skips these in the started-service queue, since Robolectric records a bind there too
	 * and delivering it would run onStartCommand as well.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();
	ActivityController<? extends Activity> controller;
	HttpServer server;
	volatile int requests;
	/** While set, audio files are sent only once it is counted down. */
	volatile CountDownLatch hold;

	/** Serves the playlists' network content on loopback; the app's base URL setting points at it. */
	void serve() throws IOException {
		// Port 0 lets the system choose a free port, which is read back below for the base URL.
		server = HttpServer.create( new InetSocketAddress( "127.0.0.1", 0 ), 0 );
		// A cached pool gives each request its own thread, so an audio file held by the latch does
		// not stall playlist or station requests.
		server.setExecutor( Executors.newCachedThreadPool() );
		server.createContext( "/", exchange -> {
			requests++;
			String path = exchange.getRequestURI().getPath();
			try {
				// await gives up after ten seconds, and the file is then sent anyway.
				if ( hold != null && path.endsWith( ".mp3" ) ) hold.await( 10, TimeUnit.SECONDS );
			} catch ( InterruptedException e ) {
				return;
			}
			// Resolved under stubs/server/files relative to the working directory, e.g.
			// /media/evening.mp3 reads stubs/server/files/media/evening.mp3.
			File file = new File( "stubs/server/files", path );
			byte[] body = path.endsWith( "/7.html" ) ? STATION_PAGE.getBytes( "ISO-8859-1" )
					: file.isFile() ? Files.readAllBytes( file.toPath() ) : new byte[0];
			exchange.getResponseHeaders().set( "Content-Type", path.endsWith( ".mp3" ) ? "audio/mpeg" : "text/plain" );
			// An empty body answers 404 with length -1, which tells HttpServer that no body
			// follows.
			exchange.sendResponseHeaders( body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1 );
			exchange.getResponseBody().write( body );
			exchange.close();
		} );
		server.start();
		// The app takes its base URL from this property, so it must be set before the launcher is
		// created.
		System.setProperty( "com.lorvovo.ayo.nanonano.BASE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/" );
	}

	/** Closes the screen and ends the services: their statics and receivers (LocalBroadcastManager's) outlive a test. */
	@After
	public void end() {
		if ( controller != null ) {
			// The screen goes first, before the services it may be bound to.
			controller.pause().stop().destroy();
		}
		for ( ServiceController<? extends Service> service : services.values() ) {
			service.destroy();
		}
		if ( server != null ) {
			server.stop( 0 );
		}
		System.clearProperty( "com.lorvovo.ayo.nanonano.BASE_URL" );
	}

	/** What a device reads from each track: its length. */
	static void supplyMediaInfo() {
		// The provider gives the same answer for every source, so each track seems 185000 ms long.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( TRACK_LENGTH_MS, 0 ) );
	}

	/** The running instance of a service, created on first use. */
	<T extends Service> T service( Class<T> type ) {
		return type.cast( service( type.getName() ) );
	}

	private Service service( String name ) {
		if ( !services.containsKey( name ) ) {
			try {
				services.put( name, Robolectric.buildService( Class.forName( name ).asSubclass( Service.class ) ).create() );
			} catch ( ClassNotFoundException e ) {
				throw new AssertionError( e );
			}
		}
		return services.get( name ).get();
	}

	/** Lets bindService with this intent reach the real service (Robolectric lists it as started too). */
	void bindable( Intent intent ) {
		bindIntents.add( intent );
		// onBind runs once here, and its binder is what the app's bindService gets for an intent
		// equal to this one.
		shadowOf( app ).setComponentNameAndServiceForBindServiceForIntent( intent, intent.getComponent(),
				service( intent.getComponent().getClassName() ).onBind( intent ) );
	}

	/** Opens the launcher that the manifest declares, with the intent a launcher sends. */
	Activity start() throws IOException, ClassNotFoundException {
		serve();
		supplyMediaInfo();
		// Bindings exist before the launcher does, so its bindService calls connect at once.
		bindable( new Intent( AudioService.ACTION_START, null, app, AudioService.class ) );
		bindable( new Intent( app, AudioCacheService.class ) );
		return launch();
	}

	/** Opens the launcher again, as its user does after leaving it. */
	Activity launch() throws ClassNotFoundException {
		// Resolves the launcher that the manifest declares for this package instead of naming a
		// class.
		Intent main = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( app.getPackageName() );
		ResolveInfo launcher = app.getPackageManager().resolveActivity( main, 0 );
		main.setClassName( app, launcher.activityInfo.name );
		// setup() takes the activity through create, start and resume until it is visible.
		controller = Robolectric.buildActivity( Class.forName( launcher.activityInfo.name ).asSubclass( Activity.class ), main ).setup();
		waitFor( () -> rows() > 0 );
		settle();
		return controller.get();
	}

	/** Runs the main thread's work and hands each started service its intent until done holds. */
	boolean waitFor( BooleanSupplier done ) {
		// Ten-second deadline; false means done never held within it.
		long end = System.currentTimeMillis() + 10000;
		while ( System.currentTimeMillis() < end ) {
			shadowOf( Looper.getMainLooper() ).idle();
			Intent intent;
			while ( ( intent = shadowOf( app ).getNextStartedService() ) != null ) {
				// Intents without a component have no service to reach and are dropped, as are the
				// bind intents.
				if ( intent.getComponent() != null && bindIntents.stream().noneMatch( intent::filterEquals ) ) {
					deliver( intent );
				}
				// Work that a start command posts runs before the next intent is handed over.
				shadowOf( Looper.getMainLooper() ).idle();
			}
			if ( done.getAsBoolean() ) {
				return true;
			}
			// Waits 10 ms between passes so that background threads can move on.
			LockSupport.parkNanos( 10000000 );
		}
		return false;
	}

	/** Runs what is due and lets the background work end. */
	void settle() {
		// The condition turns true 300 ms from now, so waitFor pumps for about that long in 10 ms
		// steps.
		long end = System.currentTimeMillis() + 300;
		waitFor( () -> System.currentTimeMillis() > end );
	}

	/** Starts the service with the intent; one that stopped itself and is not bound is a new instance. */
	private void deliver( Intent intent ) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get( name );
		// A service that stopped itself and has no binding would be gone on a device, so it is
		// rebuilt; a bound one stays the same instance.
		if ( controller != null && shadowOf( controller.get() ).isStoppedBySelf()
				&& bindIntents.stream().noneMatch( bound -> bound.getComponent().getClassName().equals( name ) ) ) {
			controller.destroy();
			services.remove( name );
		}
		service( name );
		services.get( name ).withIntent( intent ).startCommand( 0, ++startId );
	}

	RecyclerView list() {
		return (RecyclerView) controller.get().findViewById( R.id.recycler );
	}

	int rows() {
		// Stays 0 until the activity sets an adapter; launch waits this out.
		return list().getAdapter() != null ? list().getAdapter().getItemCount() : 0;
	}

	/** The texts the screen shows, top to bottom (a list row on one line), and the visible picture buttons. */
	static void describe( View view, StringBuilder out, String end ) {
		// A hidden view hides its whole subtree.
		if ( view.getVisibility() != View.VISIBLE ) {
			return;
		}
		if ( view instanceof TextView && ( (TextView) view ).getText().length() > 0 ) {
			out.append( ( (TextView) view ).getText() ).append( end );
		} else if ( view instanceof ImageView && view.getContentDescription() != null ) {
			out.append( '[' ).append( view.getContentDescription() ).append( "] " );
		}
		if ( view instanceof ViewGroup ) {
			// Only a direct child of the RecyclerView is a row: all of its descendants end with
			// two spaces, and one newline closes it, e.g. Morning and 3:05 give "Morning  3:05
			// \n".
			boolean row = view.getParent() instanceof RecyclerView;
			ViewGroup group = (ViewGroup) view;
			for ( int i = 0; i < group.getChildCount(); i++ ) {
				describe( group.getChildAt( i ), out, row ? "  " : end );
			}
			if ( row ) {
				out.append( '\n' );
			}
		}
	}

	String screenText() {
		StringBuilder out = new StringBuilder();
		describe( controller.get().getWindow().getDecorView(), out, "\n" );
		return out.toString();
	}

	@Test
	public void showsTheLauncher() throws Exception {
		start();
		System.out.println( "--- " + controller.get().getClass().getSimpleName() + " shows:\n" + screenText() + "---" );
		View root = controller.get().getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; native graphics mode makes the drawing
		// give real pixels.
		Bitmap bitmap = Bitmap.createBitmap( root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888 );
		root.draw( new Canvas( bitmap ) );
		File file = new File( "target/launcher.png" );
		try ( FileOutputStream out = new FileOutputStream( file ) ) {
			bitmap.compress( Bitmap.CompressFormat.PNG, 100, out );
		}
		System.out.println( "screenshot: " + file.getAbsolutePath() );
		// Asserted after the output, so a run that fails still prints and saves what the launcher
		// showed.
		assertTrue( "the launcher shows its playlist", rows() > 0 );
	}
}
