/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got; no info dialog is
 * opened.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio542415TrackInfoUnavailable
        implements Runnable {
    final Audio542415 activity;

    Audio542415TrackInfoUnavailable(Audio542415 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
