/*
 * Closes progress dialog 3 and tells the user with a long toast that track info could not be read.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio540789TrackInfoUnavailable implements Runnable {
    final Audio540789 activity;

    Audio540789TrackInfoUnavailable(Audio540789 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // Dialog 3 is dismissed first.
        Toast.makeText(
                activity,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
