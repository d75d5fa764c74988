/*
 * Runnable for Audio331276's failed lookup; unlike the other paths, it leaves the track-info
 * fields and the pending task and item untouched.
 */
package com.lorvovo.ayo.nanonano;

import android.widget.Toast;

final class Audio331276_TrackInfoFailure
  implements Runnable
{
  final Audio331276 owner;

  Audio331276_TrackInfoFailure(Audio331276 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    // Closes dialog 3, then shows a long toast saying track info could not be fetched.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
