/*
 * Closes dialog 3 of its Audio331287, then shows a long toast saying that the track info could not
 * be got.
 */
package com.lorvovo.ayo.nanonano;

import android.widget.Toast;

final class Audio331287_TrackInfoFailure
    implements Runnable
{

    final Audio331287 outer;

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Audio331287_TrackInfoFailure(Audio331287 audio) {
        outer = audio;
    }
}
