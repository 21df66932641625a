/*
 * Keeps the Audio542429 screen and the item asked about, so the reply is shown with that item's
 * title and description; the steps match Audio542415TrackInfoCallback, using this screen's own
 * field names.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Called once the track info is available; the track info may be null if it could
 * not be read. Shows the track info dialog.
 */
final class Audio542429TrackInfoCallback implements TrackInfoCallback {
    final Audio542429 activity;
    final AudioItem item;

    Audio542429TrackInfoCallback(Audio542429 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    /**
     * Fills in the activity's track info fields and shows the track info dialog.
     */
    @Override
    public final void onTrackInfo(TrackDetails trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown. ShowTrackDialogRunnable uses the same ids.
        activity.removeDialog(3);
        // Blinking stops whether or not details came.
        activity.stopBlink();
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year empty, so the dialog shows only the title
        // and description.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is always blanked; the details never fill it.
        activity.trackInfoShoutcast = "";
        // The description always comes from the item, never from the details.
        activity.trackInfoDescription = item.description;
        // These two helpers are static methods that take the screen, where Audio542415 has
        // instance methods.
        Audio542429.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        // ShowTrackDialogRunnable calls this before setting the fields. Here it runs after
        // resetTrackInfoScroll.
        Audio542429.clearTrackInfoState(activity);
        activity.showDialog(2);
    }
}
