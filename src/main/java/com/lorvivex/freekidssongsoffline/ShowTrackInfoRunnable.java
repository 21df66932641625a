/*
 * Fills the owner's track-info fields from the audio item alone, with artist, album, year and
 * shoutcast left empty, then removes dialog 3 and shows dialog 2.
 */
package com.lorvivex.freekidssongsoffline;

final class ShowTrackInfoRunnable implements Runnable {
    private final Audio540741 owner;
    private final AudioItem item;

    ShowTrackInfoRunnable(Audio540741 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopBlinking();
        // Here clearTrackInfoState runs before the fields are assigned, whereas
        // TrackInfoLoadCallback calls it after them.
        owner.clearTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
