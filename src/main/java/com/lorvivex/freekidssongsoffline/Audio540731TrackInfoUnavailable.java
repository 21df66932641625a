/*
 * Runnable posted when dialog 3 is prepared with no pending track; it closes the progress dialog
 * and shows the unable_to_get_track_info message as a long toast.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

/**
 * Error information callback for Track Info.
 */
final class Audio540731TrackInfoUnavailable implements Runnable {
	final Audio540731 activity;

	Audio540731TrackInfoUnavailable(Audio540731 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the error toast, so both are never shown together.
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
