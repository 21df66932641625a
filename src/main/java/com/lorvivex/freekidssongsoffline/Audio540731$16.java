package com.lorvivex.freekidssongsoffline;

/**
 * Saves the fetched stream for an item and remembers the response of failed fetches.
 */
final class Audio540731$16 implements Downloader.Callback {
	final Audio540731 this$0;
	final AudioItem val$item;

	Audio540731$16(Audio540731 audio540731,
			AudioItem audioItem) {
		this.this$0 = audio540731;
		this.val$item = audioItem;
	}

	@Override
	public final void onResult(DownloadResult result) {
		this.this$0.saveStream(this.val$item, result);
	}

	@Override
	public final void onError(String badHtml, int errorCode) {
		// Only codes -3 and -1 store the response. Any other error leaves lastBadHtml as it was.
		if (errorCode == -3
				|| errorCode == -1) {
			this.this$0.lastBadHtml = badHtml;
		}
	}
}
