/*
 * Receives the outcome of a Downloader run started for one AudioItem. A result goes to the
 * activity's showTrackInfo together with that item; a status-page error only stores the failing
 * uri in the activity's lastBadUri.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540789FetchListener implements Downloader.Callback {
    /**
     * Held so the callback can reach the activity once the download ends.
     */
    final Audio540789 activity;
    final AudioItem item;

    Audio540789FetchListener(Audio540789 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Passes the loaded result on together with the item this lookup was for.
        activity.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only BAD_STATUS_PAGE and NO_STATUS_PAGE keep the uri. Every other failure is ignored.
        if (code == Downloader.BAD_STATUS_PAGE || code == Downloader.NO_STATUS_PAGE) {
            activity.lastBadUri = uri;
        }

    }
}
