package com.lorvivex.freekidssongsoffline;

final class Audio540779$17
  implements TrackInfoCallback
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779$17(Audio540779 paramAudio540779, AudioItem paramAudioItem)
  {
    this.activity = paramAudio540779;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackDetails paramTrackDetails)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    this.activity.trackInfoTitle = this.item.title;
    // With null details, artist, album and year are set to empty strings, so the dialog never
    // shows values left over from an earlier track.
    if (paramTrackDetails != null)
    {
      this.activity.trackInfoArtist = paramTrackDetails.artist;
      this.activity.trackInfoAlbum = paramTrackDetails.album;
      this.activity.trackInfoYear = paramTrackDetails.year;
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
    this.activity.refreshTrackInfoText();
    // Set before showDialog(2), so the flag is already true when the dialog is shown.
    this.activity.showingTrackInfo = true;
    this.activity.clearTrackInfoState();
    this.activity.showDialog(2);
  }
}
