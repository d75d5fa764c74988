/*
 * Runnable for Audio331156 that ends a failed lookup; it leaves the track-info fields and the
 * pending task and item as they are.
 */
package com.lorvovo.ayo.nanonano;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast.
 */
final class Audio331156_TrackInfoFailure implements Runnable {

    Audio331156_TrackInfoFailure( Audio331156 outer ) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog( 3 );
        Toast.makeText( outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }

    final Audio331156 outer;
}
