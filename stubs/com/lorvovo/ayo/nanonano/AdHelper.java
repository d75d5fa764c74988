/*
 * Static-only helper with a private constructor; both ad calls return without doing anything.
 */
package com.lorvovo.ayo.nanonano;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt: it loads no ad and shows nothing, so that
 * the screens that call it run.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would load the content ad into the layout; shows nothing. */
    public static void loadContentAd(final Activity activity, final LinearLayout layout) {
    }

    /** Would reload the ads after the screen restarts; does nothing. */
    public static void refresh() {
    }
}
