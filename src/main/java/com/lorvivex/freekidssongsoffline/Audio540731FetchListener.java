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
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 store the response. Any other error leaves lastBadHtml as it was.
		if (errorCode == -3
				|| errorCode == -1) {
			this.activity.lastBadHtml = badHtml;
		}
	}
}
