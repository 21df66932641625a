/*
 * Fills the Audio540775 screen's track info fields from the tag details found for one AudioItem
 * and opens the info dialog. It closes the wait dialog and stops blinking, then takes title and
 * description from the item and artist, album and year from the details. Last, it resets the
 * scroll, sets showingTrackInfo, clears the lookup state and shows DIALOG_TRACK_INFO.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540775TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio540775 activity;
  final AudioItem item;
  
  Audio540775TrackInfoCallback(Audio540775 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    // The wait dialog is removed before the info dialog's fields are filled in.
    this.activity.removeDialog(Audio540775.DIALOG_CANCELLABLE_WAIT);
    this.activity.stopBlinking();
    // The title always comes from the item, never from the details.
    this.activity.trackInfoTitle = this.item.title;
    // With null details the fields become empty strings, never null.
    if (details != null)
    {
      this.activity.trackInfoArtist = details.artist;
      this.activity.trackInfoAlbum = details.album;
      this.activity.trackInfoYear = details.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // Always cleared for this kind of item.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    this.activity.showingTrackInfo = true;
    this.activity.clearTrackInfoState();
    // All track fields are set before this, so the info dialog is built from them.
    this.activity.showDialog(Audio540775.DIALOG_TRACK_INFO);
  }
}
