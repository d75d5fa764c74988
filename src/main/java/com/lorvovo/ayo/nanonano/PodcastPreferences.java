package com.lorvovo.ayo.nanonano;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's player settings, read from its default preferences. */
public class PodcastPreferences {

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
