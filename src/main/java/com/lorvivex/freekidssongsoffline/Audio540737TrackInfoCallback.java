/*
 * Closes dialog 3, stops the progress blink, fills the activity's shared track-info fields from
 * one playlist item and its details, then opens dialog 2 to show them.
 */
package com.lorvivex.freekidssongsoffline;

//Called with null details when there are none.
//Title and description then still come from the playlist item.
final class Audio540737TrackInfoCallback implements TrackInfoCallback{
	final Audio540737 activity;
	final AudioItem item;

	Audio540737TrackInfoCallback(Audio540737 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails details){
		activity.removeDialog(3);
		activity.stopProgressBlink();
		activity.trackInfoTitle = item.title;
		// Empty strings overwrite any artist, album and year kept from an earlier track.
		if (details != null){
			activity.trackInfoArtist = details.artist;
			activity.trackInfoAlbum = details.album;
			activity.trackInfoYear = details.year;
		}else{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.clearTrackInfoState();
		// Opened last, after every field is set.
		activity.showDialog(2);
	}
}
