package com.lorvivex.freekidssongsoffline;

import android.os.AsyncTask;

/**
 * A track-info lookup: the screens keep the running one to cancel it when the progress dialog is
 * cancelled or the screen goes away. Its result reaches the callback on the UI thread.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {
}
