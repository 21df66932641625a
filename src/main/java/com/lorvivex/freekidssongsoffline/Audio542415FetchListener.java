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
    public final void onError(String lastBadHtml, int errorCode) {
        // Only error codes -3 and -1 store the returned html; every other code is ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.activity.showTrackInfo(item, result);
    }
}
