/*
 * Runs when a track's details can't be obtained on an Audio540779 screen. It closes dialog 3,
 * stops the title blink, clears the lookup state and shows dialog 2 with only the item's title and
 * description.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540779TrackInfoFetchFailed
  implements Runnable
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779TrackInfoFetchFailed(Audio540779 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as receiving null details in onTrackInfo: title and description come from the
    // item, and the other fields are empty.
    this.activity.removeDialog(3);
    this.activity.stopTitleBlink();
    // Lookup state is cleared here before any field is set, whereas the callback path clears it
    // after setting the flag.
    this.activity.clearTrackInfoState();
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.resetTrackInfoScroll();
    // Set before showDialog(2), as in the TrackInfoCallback path.
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
