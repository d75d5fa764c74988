/*
 * Runnable for Audio331285's failed lookup; the screen's track-info fields and its pending task
 * and item are left as they were.
 */
package com.lorvovo.ayo.nanonano;

import android.widget.Toast;

final class Audio331285_TrackInfoFailure implements Runnable {
    final Audio331285 outer;

    Audio331285_TrackInfoFailure(Audio331285 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first, then a long toast reports the failure.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
