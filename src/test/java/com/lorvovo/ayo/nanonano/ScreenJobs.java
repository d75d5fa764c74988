package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;


/**
 * The jobs of a screen that the launcher opens from its menu, run as its user does. Each screen
 * does them in its own code; the run (services, loopback content) is LauncherRun's.
 */
public abstract class ScreenJobs {
	final LauncherRun run = new LauncherRun();
	Activity screen;

	abstract Class<? extends Activity> screenClass();

	@After
	public void end() {
		run.end();
	}

	/** Starts the launcher and picks this screen in its menu. */
	Activity open() throws Exception {
		Activity launcher = run.start();
		Menu menu = new MenuBuilder( launcher );
		launcher.onCreateOptionsMenu( menu );
		for ( int i = 0; i < menu.size(); i++ ) {
			Intent intent = menu.getItem( i ).getIntent();
			if ( intent != null && screenClass().getName().equals( intent.getComponent().getClassName() ) ) {
				launcher.startActivity( intent );
			}
		}
		Intent started = shadowOf( run.app ).getNextStartedActivity();
		run.controller = Robolectric.buildActivity( screenClass(), started ).setup();
		screen = run.controller.get();
		assertTrue( "the list fills", run.waitFor( () -> run.rows() >= 5 ) );
		return screen;
	}

	String text( int id ) {
		return String.valueOf( ( (TextView) screen.findViewById( id ) ).getText() );
	}

	AudioService player() {
		return run.service( AudioService.class );
	}

	@Test
	public void playsFromTheList() throws Exception {
		open();
		run.list().findViewHolderForAdapterPosition( 1 ).itemView.performClick();
		assertTrue( run.waitFor( () -> player().isPlaying() ) );
		assertEquals( 1, player().getPlaylist().getCurrentIndex() );
		assertTrue( run.waitFor( () -> text( R.id.track_title ).contains( "Evening" ) ) );
		assertEquals( "3:05", text( R.id.time_total ) );
	}
}
