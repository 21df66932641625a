/*
 * Closes dialog 3 and stops the blinking, then fills the activity's shared track-info fields from
 * the item alone, with no fetched details, and opens dialog 2.
 */
package com.lorvivex.freekidssongsoffline;

//shows the track info of the playlist item alone
final class Audio540733TrackInfoFetchFailed implements Runnable{
	final Audio540733 activity;
	final AudioItem item;

	Audio540733TrackInfoFetchFailed(Audio540733 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.clearTrackInfoState();

		activity.trackInfoTitle = item.title;
		// Blanks overwrite any artist, album or year from an earlier track.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
