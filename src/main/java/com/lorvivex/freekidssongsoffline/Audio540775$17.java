package com.lorvivex.freekidssongsoffline;

final class Audio540775$17
  implements TrackInfoCallback
{
  final Audio540775 this$0;
  final AudioItem val$item;
  
  Audio540775$17(Audio540775 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackDetails details)
  {
    // Dialog 3 is removed before the fields for dialog 2 are filled in.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.trackInfoTitle = this.val$item.title;
    // With null details the fields become empty strings, never null.
    if (details != null)
    {
      this.this$0.trackInfoArtist = details.artist;
      this.this$0.trackInfoAlbum = details.album;
      this.this$0.trackInfoYear = details.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    // Always cleared for this kind of item.
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoText();
    this.this$0.showingTrackInfo = true;
    this.this$0.clearTrackInfoState();
    // All track fields are set before this, so dialog 2 is built from them.
    this.this$0.showDialog(2);
  }
}
