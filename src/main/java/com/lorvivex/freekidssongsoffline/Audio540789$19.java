package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio540789$19 implements Runnable {
    final Audio540789 audio;

    Audio540789$19(Audio540789 stream) {
        audio = stream;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // Dialog 3 is dismissed first. The 1 is Toast.LENGTH_LONG.
        Toast.makeText(
                audio,
                R.string.unable_to_get_track_info,
                1).show();
    }
}
