/*
 * Takes the tag details found for one AudioItem on an Audio540779 screen and opens dialog 2 with
 * them. It closes dialog 3 and stops the title blink, then takes title and description from the
 * item and artist, album and year from the details. Last, it resets the scroll, sets
 * showingTrackInfo and clears the lookup state before showing the dialog.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540779TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779TrackInfoCallback(Audio540779 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    this.activity.trackInfoTitle = this.item.title;
    // With null details, artist, album and year are set to empty strings, so the dialog never
    // shows values left over from an earlier track.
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
    // Always cleared for an AudioItem, whatever details were found.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog(2), so the flag is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    // Cleared after the flag is set, unlike the fetch-failed path, which clears it first; both
    // finish before showDialog(2).
    this.activity.clearTrackInfoState();
    this.activity.showDialog(2);
  }
}
