/*
 * Checks that Glide, once set up for the test application, decodes with PREFER_ARGB_8888, which
 * shows that the app's own Glide module was applied.
 */
package com.lorvovo.ayo.nanonano;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest
{
	@Test
	public void glideStartsWithTheAppModule() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		Glide glide = Glide.get( context );
		// Glide offers no public getter for its decode format, so the non-public getDecodeFormat
		// is read by reflection; setAccessible must come before invoke.
		Method format = Glide.class.getDeclaredMethod( "getDecodeFormat" );
		format.setAccessible( true );
		// Glide 3's own default is PREFER_RGB_565: ARGB_8888 comes from the manifest's module.
		assertEquals( DecodeFormat.PREFER_ARGB_8888, format.invoke( glide ) );
	}
}
