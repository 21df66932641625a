package com.lorvivex.freekidssongsoffline;

/**
 * A {@link java.lang.Runnable} that when posted to the UI thread Handler shows
 * the track dialog with only the item's title and description.
 */
final class ShowTrackDialogRunnable implements Runnable {
    final Audio542429 activity;
    final AudioItem item;

    ShowTrackDialogRunnable(Audio542429 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.stopBlink();
        // State is cleared before the fields are set. Artist, album, year and shoutcast are always
        // empty on this path.
        Audio542429.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio542429.resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
