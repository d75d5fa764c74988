/*
 * Runs the screen tests inherited from ScreenFromMenu against Audio517238, the class screenClass
 * returns, under Robolectric.
 */
package com.lorvovo.ayo.nanonano;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Audio517238's jobs, run from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class Audio517238Test extends ScreenFromMenu {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio517238.class;
	}
}
