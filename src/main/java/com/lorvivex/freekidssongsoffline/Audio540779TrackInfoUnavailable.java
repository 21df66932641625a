/*
 * Closes dialog 3 on an Audio540779 screen and reports, in a long toast, that track info could not
 * be obtained.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio540779TrackInfoUnavailable
  implements Runnable
{
  final Audio540779 activity;

  Audio540779TrackInfoUnavailable(Audio540779 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // Dialog 3 is removed first, so the toast does not appear while it is still showing.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
