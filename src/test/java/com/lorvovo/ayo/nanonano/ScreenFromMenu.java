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
		Intent started = pick( launcher, screenClass() );
		run.controller.pause().stop();
		run.controller = Robolectric.buildActivity( screenClass(), started ).setup();
		assertTrue( "the list fills", run.waitFor( () -> run.rows() == 5 ) );
		run.settle();
		return run.controller.get();
	}

	/** Chooses the target in the options menu of the screen shown, and gives the intent that opens it. */
	private Intent pick( Activity shown, Class<? extends Activity> target ) {
		MenuBuilder menu = (MenuBuilder) ( (Toolbar) shown.findViewById( R.id.toolbar ) ).getMenu();
		for ( int i = 0; i < menu.size(); i++ ) {
			MenuItem item = menu.getItem( i );
			if ( item.getIntent() != null && target.getName().equals( item.getIntent().getComponent().getClassName() ) ) {
				assertTrue( menu.performItemAction( item, 0 ) );
			}
		}
		Intent started = shadowOf( run.app ).getNextStartedActivity();
		assertEquals( "the menu opens the screen", target.getName(), started.getComponent().getClassName() );
		return started;
	}

	/** From this screen, its user gets back to the first screen by its menu. */
	@Override
	public void opensTheOtherDeclaredScreensFromItsMenu() throws Exception {
		open();
		pick( screen, Audio331156.class );
	}
}
