package com.lorvivex.freekidssongsoffline;

/**
 * The callback called with the track info.
 */
final class AudioItemCallback implements Downloader.Callback {
    final Audio542429 activity;
    final AudioItem item;

    AudioItemCallback(Audio542429 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Passes the result on to the activity to show the track info.
     */
    @Override
    public final void onResult(DownloadResult result) {
        activity.showTrackInfoPost(item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // BAD_STATUS_PAGE and NO_STATUS_PAGE both store the uri in lastBadUri. All other codes are dropped
        // without any user feedback.
        switch (code) {
            case Downloader.BAD_STATUS_PAGE:
                activity.lastBadUri = uri;
                break;
            case Downloader.NO_STATUS_PAGE:
                activity.lastBadUri = uri;
                break;
            default:
                break;
        }
    }
}
