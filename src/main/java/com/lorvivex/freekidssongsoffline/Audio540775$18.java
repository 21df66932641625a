package com.lorvivex.freekidssongsoffline;

final class Audio540775$18
  implements Runnable
{
  final Audio540775 this$0;
  final AudioItem val$item;
  
  Audio540775$18(Audio540775 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run()
  {
    // This is the no-details path: it shows dialog 2 with only the title and description.
    this.this$0.removeDialog(3);
    this.this$0.stopBlinking();
    this.this$0.clearTrackInfoState();
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    this.this$0.refreshTrackInfoText();
    // Set before showDialog(2), matching the path with details.
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
