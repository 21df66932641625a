package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

/**
 * Error information callback for Track Info.
 */
final class Audio540731$19 implements Runnable {
	final Audio540731 this$0;

	Audio540731$19(Audio540731 audio540731) {
		this.this$0 = audio540731;
	}

	@Override
	public final void run() {
		// Dialog 3 is closed before the error toast, so both are never shown together.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
