package com.lorvivex.freekidssongsoffline;

/**
 * Ties a fetch to one AudioItem so the result is shown for that item.
 */
final class TrackFetchListener implements Downloader.Callback {
    private final Audio540741 owner;
    private final AudioItem item;

    TrackFetchListener(Audio540741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadResult result) {
        owner.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only these two error codes keep the returned body
        if (code == Downloader.BAD_STATUS_PAGE || code == Downloader.NO_STATUS_PAGE) {
            // Other codes leave any earlier lastBadUri unchanged.
            owner.lastBadUri = uri;
        }
    }
}
