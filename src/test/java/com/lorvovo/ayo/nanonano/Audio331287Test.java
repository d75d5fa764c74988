package com.lorvovo.ayo.nanonano;

import android.app.Activity;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Audio331287Test extends ScreenJobs {
	@Override
	Class<? extends Activity> screenClass() {
		return Audio331287.class;
	}
}
