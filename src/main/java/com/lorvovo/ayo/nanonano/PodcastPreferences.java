/*
 * Gives the player settings; the context is taken, but every caller gets the same type.
 */
package com.lorvovo.ayo.nanonano;

import android.content.Context;

/** The app's player settings. */
public class PodcastPreferences {

    /** Remote tracks are streamed: STREAM is the one player type the app has. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
