package com.lorvivex.freekidssongsoffline;

final class Audio540779$18
  implements Runnable
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779$18(Audio540779 paramAudio540779, AudioItem paramAudioItem)
  {
    this.activity = paramAudio540779;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same result as receiving null details in onTrackInfo: title and description come from the
    // item, and the other fields are empty.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    this.activity.clearTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoText();
    // Set before showDialog(2), as in the TrackInfoCallback path.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
