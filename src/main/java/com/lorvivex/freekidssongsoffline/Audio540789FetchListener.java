package com.lorvivex.freekidssongsoffline;

final class Audio540789FetchListener implements Downloader.Callback {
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
    public final void onError(String error, int status) {
        // Only failure codes -3 and -1 keep the error text. Every other failure is ignored.
        if (status == -3 || status == -1) {
            activity.lastBadHtml = error;
        }

    }
}
