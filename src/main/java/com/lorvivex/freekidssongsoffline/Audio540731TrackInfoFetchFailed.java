/*
 * Runnable that the Audio540731 screen posts when an asset cannot be opened. It closes progress
 * dialog 3 and shows info dialog 2 with only the item's title and description. The tag and stream
 * fields are blanked so a previous track's values do not show.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Show initial Track Info dialog box.
 */
final class Audio540731TrackInfoFetchFailed implements Runnable {
	final Audio540731 activity;
	final AudioItem item;

	Audio540731TrackInfoFetchFailed(Audio540731 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		// This first view shows only title and description. The other fields stay empty until the
		// track info arrives.
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		// clearTrackInfoState runs here before the content is set, whereas the result callback
		// runs it afterwards.
		this.activity.clearTrackInfoState();
		this.activity.trackInfoTitle = this.item.title;
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoYear = "";
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Scroll is reset so the short dialog opens at its top.
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
