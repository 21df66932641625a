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
    public final void onError(String message, int errorCode) {
        // Codes -3 and -1 both store the message in lastBadHtml. All other codes are dropped
        // without any user feedback.
        switch (errorCode) {
            case -3:
                activity.lastBadHtml = message;
                break;
            case -1:
                activity.lastBadHtml = message;
                break;
            default:
                break;
        }
    }
}
