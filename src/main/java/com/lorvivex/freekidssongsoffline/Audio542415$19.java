package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio542415$19
        implements Runnable {
    final Audio542415 this$0;

    Audio542415$19(Audio542415 paramAudio542415) {
        this$0 = paramAudio542415;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
