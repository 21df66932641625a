/*
 * Callback for local-file lookups on the Audio540731 screen. Given TrackDetails or null, it closes
 * progress dialog 3 and writes the activity's trackInfo fields from the item and the details. It
 * then clears the lookup state and shows dialog 2, which the activity's onPrepareDialog renders
 * from those fields.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Receives fetched track info and shows the Track Info dialog.
 */
final class Audio540731TrackInfoCallback implements TrackInfoCallback {
	final Audio540731 activity;
	final AudioItem item;

	Audio540731TrackInfoCallback(Audio540731 activity,
			AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Show Track Info dialog.
	 */
	@Override
	public final void onTrackInfo(TrackDetails track) {
		// Dialog 3 is removed before dialog 2 is shown. The same happens on the initial and the
		// error path.
		this.activity.removeDialog(3);
		this.activity.stopBlinking();
		this.activity.trackInfoTitle = this.item.title;
		if (track != null) {
			// The tag strings are copied as given; a null or empty one hides its section in the
			// dialog.
			this.activity.trackInfoArtist = track.artist;
			this.activity.trackInfoAlbum = track.album;
			this.activity.trackInfoYear = track.year;
		} else {
			// Without details, the fields are blanked so that values from a previous track are not
			// shown.
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		// Each new track starts the dialog at its top instead of at an offset saved for another
		// track.
		this.activity.resetTrackInfoScroll();
		// The flag is set before showDialog, together with the filled-in fields.
		this.activity.showingTrackInfo = true;
		// The lookup has ended, so dropping infoTask keeps a later cancel from touching a finished
		// task.
		this.activity.clearTrackInfoState();
		this.activity.showDialog(2);
	}
}
