/*
 * Runs when a track's details can't be read on an Audio540775 screen. It closes the wait dialog,
 * stops blinking, clears the lookup state and fills the info fields from the item alone, then
 * opens DIALOG_TRACK_INFO.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540775TrackInfoFetchFailed
  implements Runnable
{
  final Audio540775 activity;
  final AudioItem item;
  
  Audio540775TrackInfoFetchFailed(Audio540775 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    // This is the no-details path: it shows the info dialog with only the title and description.
    this.activity.removeDialog(Audio540775.DIALOG_CANCELLABLE_WAIT);
    this.activity.stopBlinking();
    // Lookup state is cleared before the fields are filled here, while the details path clears it
    // after; both do so before showDialog.
    this.activity.clearTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog, matching the path with details.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio540775.DIALOG_TRACK_INFO);
  }
}
