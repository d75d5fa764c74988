/*
 * Reruns the first screen's tests on another screen. After the parent opens or relaunches the
 * launcher, choose taps this screen's menu item and builds the activity that the recorded intent
 * starts, replacing run's controller.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.robolectric.Robolectric;

/**
 * The first screen's jobs, run on a screen that its user opens from the launcher's menu.
 */
public abstract class ScreenFromMenu extends Audio331156Test {
	abstract Class<? extends Activity> screenClass();

	@Override
	void open() throws Exception {
		super.open();
		screen = choose( screen );
	}

	@Override
	Activity launch() throws Exception {
		return choose( super.launch() );
	}

	/** Chooses this screen in the launcher's options menu and gives the screen that opens. */
	private Activity choose( Activity launcher ) {
		// performItemAction is a MenuBuilder method, hence the cast.
		MenuBuilder menu = (MenuBuilder) ( (Toolbar) launcher.findViewById( R.id.toolbar ) ).getMenu();
		for ( int i = 0; i < menu.size(); i++ ) {
			MenuItem item = menu.getItem( i );
			// Items without an intent are skipped.
			if ( item.getIntent() != null && screenClass().getName().equals( item.getIntent().getComponent().getClassName() ) ) {
				assertTrue( menu.performItemAction( item, 0 ) );
			}
		}
		// Robolectric records the started activity instead of launching it.
		Intent started = shadowOf( run.app ).getNextStartedActivity();
		assertEquals( "the launcher's menu opens the screen", screenClass().getName(), started.getComponent().getClassName() );
		// Paused and stopped but not destroyed, as when a new screen covers the launcher.
		run.controller.pause().stop();
		run.controller = Robolectric.buildActivity( screenClass(), started ).setup();
		// The new screen must show five rows within waitFor's ten seconds.
		assertTrue( "the list fills", run.waitFor( () -> run.rows() == 5 ) );
		run.settle();
		return run.controller.get();
	}
}
