/*
 * On the given activity, removes dialog 3 and shows a long toast saying track info could not be
 * fetched. It accepts any Activity, not only Audio540741.
 */
package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    private final android.app.Activity owner;

    TrackInfoErrorRunnable(android.app.Activity owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
