package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

/**
 * A {@link java.lang.Runnable} that when posted to the UI thread Handler shows
 * the track info error message.
 */
final class TrackInfoErrorRunnable implements Runnable {
    final Audio542429 activity;

    TrackInfoErrorRunnable(Audio542429 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed on the error path too, the same as on both success paths.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
