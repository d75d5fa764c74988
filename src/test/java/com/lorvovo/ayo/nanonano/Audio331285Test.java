/*
 * Runs the screen tests inherited from ScreenFromMenu against Audio331285, the class screenClass
 * returns, under Robolectric.
 */
package com.lorvovo.ayo.nanonano;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio331285's jobs, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio331285Test extends ScreenFromMenu {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio331285.class;
	}
}
