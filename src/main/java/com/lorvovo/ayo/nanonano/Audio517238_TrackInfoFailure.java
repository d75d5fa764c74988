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
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
    }
}
