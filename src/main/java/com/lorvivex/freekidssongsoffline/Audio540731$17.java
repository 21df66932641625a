package com.lorvivex.freekidssongsoffline;

/**
 * Receives fetched track info and shows the Track Info dialog.
 */
final class Audio540731$17 implements TrackInfoCallback {
	final Audio540731 this$0;
	final AudioItem val$item;

	Audio540731$17(Audio540731 audio540731,
			AudioItem audioItem) {
		this.this$0 = audio540731;
		this.val$item = audioItem;
	}

	/**
	 * Show Track Info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackDetails track) {
		// Dialog 3 is removed before dialog 2 is shown. The same happens on the initial and the
		// error path.
		this.this$0.removeDialog(3);
		this.this$0.prepareTrackInfoDialog();
		this.this$0.trackInfoTitle = this.val$item.title;
		if (track != null) {
			this.this$0.trackInfoArtist = track.artist;
			this.this$0.trackInfoAlbum = track.album;
			this.this$0.trackInfoYear = track.year;
		} else {
			// Without details, the fields are blanked so that values from a previous track are not
			// shown.
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfoDialogContent();
		// The flag is set before showDialog, together with the filled-in fields.
		this.this$0.showingTrackInfo = true;
		this.this$0.restoreAlertDialogState();
		this.this$0.showDialog(2);
	}
}
