/*
 * Fills an Audio542415 screen's info fields for the item this callback was made for and then shows
 * dialog 2; the item supplies title and description, and the looked-up details supply artist,
 * album and year.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio542415TrackInfoCallback
        implements TrackInfoCallback {
    final Audio542415 activity;
    final AudioItem item;

    Audio542415TrackInfoCallback(Audio542415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Swaps dialog 3 for dialog 2 once details arrive.
     */
    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        this.activity.infoTitle = item.title;
        // Null details blank artist, album and year, so no values from a previously shown track
        // remain.
        if (details != null) {
            this.activity.infoArtist = details.artist;
            this.activity.infoAlbum = details.album;
            this.activity.infoYear = details.year;
        } else {
            this.activity.infoArtist = "";
            this.activity.infoAlbum = "";
            this.activity.infoYear = "";
        }
        // Notes are always cleared, and the description always comes from the item rather than the
        // details.
        this.activity.infoNotes = "";
        this.activity.infoDescription = item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        // Here clearTrackInfoState runs after the fields are set, while
        // Audio542415TrackInfoFetchFailed runs it before them.
        this.activity.clearTrackInfoState();
        this.activity.showDialog(2);
    }
}
