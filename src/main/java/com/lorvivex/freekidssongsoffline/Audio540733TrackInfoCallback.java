/*
 * Closes dialog 3, stops the blinking, fills the activity's shared track-info fields from one
 * playlist item and its details, then opens dialog 2 to show them.
 */
package com.lorvivex.freekidssongsoffline;

//Called with null details when there are none.
//Title and description then still come from the playlist item.
final class Audio540733TrackInfoCallback implements TrackInfoCallback{
	final Audio540733 activity;
	final AudioItem item;

	Audio540733TrackInfoCallback(Audio540733 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackDetails trackDetails){
		activity.removeDialog(3);
		activity.stopBlinking();
		activity.trackInfoTitle = item.title;
		// Empty strings overwrite any artist, album and year left from an earlier track.
		if (trackDetails != null){
			activity.trackInfoArtist = trackDetails.artist;
			activity.trackInfoAlbum = trackDetails.album;
			activity.trackInfoYear = trackDetails.year;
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
		// Opened only after every field is set.
		activity.showDialog(2);
	}
}
