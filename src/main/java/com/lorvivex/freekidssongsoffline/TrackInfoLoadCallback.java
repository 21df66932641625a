/*
 * Takes the fetched track details and fills the owner's track-info fields from them, plus the
 * item's title and description, then removes dialog 3 and shows dialog 2.
 */
package com.lorvivex.freekidssongsoffline;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    private final Audio540741 owner;
    private final AudioItem item;

    TrackInfoLoadCallback(Audio540741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails trackDetails) {
        owner.removeDialog(3);
        owner.stopBlinking();
        owner.trackInfoTitle = item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings.
        if (trackDetails != null) {
            owner.trackInfoArtist = trackDetails.artist;
            owner.trackInfoAlbum = trackDetails.album;
            owner.trackInfoYear = trackDetails.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        // Called after the fields are assigned, unlike in ShowTrackInfoRunnable, which calls it
        // first.
        owner.clearTrackInfoState();
        owner.showDialog(2);
    }
}
