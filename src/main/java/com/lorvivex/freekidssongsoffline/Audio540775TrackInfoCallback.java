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
    // Dialog 3 is removed before the fields for dialog 2 are filled in.
    this.activity.removeDialog(3);
    this.activity.stopBlinking();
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
    this.activity.refreshTrackInfoText();
    this.activity.showingTrackInfo = true;
    this.activity.clearTrackInfoState();
    // All track fields are set before this, so dialog 2 is built from them.
    this.activity.showDialog(2);
  }
}
