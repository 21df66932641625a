/*
 * Downloader callback for one stream item on the Audio540731 screen. A successful fetch goes to
 * showTrackInfo, which shows the info dialog. A failed status-page fetch records the uri in
 * lastBadUri, so later lookups for that stream skip the fetch and show the plain dialog.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Shows the fetched stream info for an item and remembers the response of failed fetches.
 */
final class Audio540731FetchListener implements Downloader.Callback {
	final Audio540731 activity;
	final AudioItem item;

	Audio540731FetchListener(Audio540731 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.activity.showTrackInfo(this.item, result);
	}

	@Override
	public final void onError(String uri, int code) {
		// Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the uri; others leave lastBadUri as it was.
		if (code == Downloader.BAD_STATUS_PAGE
				|| code == Downloader.NO_STATUS_PAGE) {
			this.activity.lastBadUri = uri;
		}
	}
}
