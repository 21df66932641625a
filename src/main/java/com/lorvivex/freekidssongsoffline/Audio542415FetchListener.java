/*
 * Hands one item's fetch outcome to its Audio542415 screen: a result is shown through
 * showTrackInfo together with the item this listener was made for, and an error with either
 * status-page code leaves its uri in the screen's lastBadUri.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Receives the fetch outcome for one item.
 */
final class Audio542415FetchListener
        implements Downloader.Callback {
    final Audio542415 activity;
    final AudioItem item;

    Audio542415FetchListener(Audio542415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onError(String uri, int code) {
        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the uri; every other code is ignored here.
        if ((code == Downloader.BAD_STATUS_PAGE) || (code == Downloader.NO_STATUS_PAGE)) {
            this.activity.lastBadUri = uri;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(item, result);
    }
}
