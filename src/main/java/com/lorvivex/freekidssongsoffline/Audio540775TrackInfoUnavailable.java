/*
 * Closes the Audio540775 screen's wait dialog and reports, in a long toast, that track info could
 * not be obtained.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio540775TrackInfoUnavailable
  implements Runnable
{
  final Audio540775 activity;
  
  Audio540775TrackInfoUnavailable(Audio540775 activity)
  {
    this.activity = activity;
  }
  
  @Override
  public final void run()
  {
    this.activity.removeDialog(Audio540775.DIALOG_CANCELLABLE_WAIT);
    // The wait dialog is closed and no info dialog follows.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
