/*
 * Closes dialog 3 of Audio517238, then shows a long toast saying that the track info could not be
 * got.
 */
package com.lorvovo.ayo.nanonano;

import android.widget.Toast;

final class Audio517238_TrackInfoFailure implements Runnable {
    final Audio517238 audio;

    Audio517238_TrackInfoFailure(Audio517238 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
