/*
 * A Runnable that shows one item's info in dialog 2 using the item alone, for when no details were
 * looked up.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio542415TrackInfoFetchFailed
        implements Runnable {
    final Audio542415 activity;
    final AudioItem item;

    Audio542415TrackInfoFetchFailed(Audio542415 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Shows dialog 2 with only the item's title and description, leaving every other info field
     * blank, without waiting for a lookup.
     */
    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.stopBlinking();
        // Unlike Audio542415TrackInfoCallback, clearTrackInfoState runs before the fields are
        // filled; showingTrackInfo is still set just before showDialog(2).
        this.activity.clearTrackInfoState();
        this.activity.infoTitle = item.title;
        this.activity.infoArtist = "";
        this.activity.infoAlbum = "";
        this.activity.infoYear = "";
        this.activity.infoNotes = "";
        this.activity.infoDescription = item.description;
        this.activity.resetTrackInfoScroll();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
