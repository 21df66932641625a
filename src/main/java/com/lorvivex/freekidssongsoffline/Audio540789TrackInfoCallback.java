/*
 * Handles the metadata that a TrackInfoCallback delivers for one item. It closes progress dialog
 * 3, copies the item's fields and any artist, album and year into the activity, and opens info
 * dialog 2. Every field is set before showDialog(2), the last step.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540789TrackInfoCallback implements TrackInfoCallback {
    final Audio540789 activity;
    final AudioItem item;

    Audio540789TrackInfoCallback(Audio540789 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackDetails info) {
        activity.removeDialog(3);
        activity.stopBlinking();
        activity.trackTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (info != null) {
            activity.trackArtist = info.artist;
            activity.trackAlbum = info.album;
            activity.trackYear = info.year;
        } else {
            activity.trackArtist = "";
            activity.trackAlbum = "";
            activity.trackYear = "";
        }
        // Local metadata gives no shoutcast value, so that field is always cleared here.
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        activity.resetTrackInfoScroll();
        // The flag is set before the dialog opens, after the scroll offset has been reset to the
        // top.
        activity.showingTrackInfo = true;
        activity.clearTrackInfoState();
        activity.showDialog(2);
    }
}
