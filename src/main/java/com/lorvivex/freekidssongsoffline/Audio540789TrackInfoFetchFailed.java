/*
 * Runs when a track's info could not be read. It closes progress dialog 3, ends the lookup state
 * and then opens info dialog 2 with only the item's own title and description.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540789TrackInfoFetchFailed implements Runnable {
    final Audio540789 activity;
    final AudioItem item;

    Audio540789TrackInfoFetchFailed(Audio540789 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.clearTrackInfoState();
        // The fallback shows the item's own title and description and blanks every other field, so
        // nothing from an earlier track remains.
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        // Opened last, so the dialog sees the fields that were just set.
        activity.showDialog(2);
    }
}
