package com.lorvivex.freekidssongsoffline;

final class Audio540779$16
  implements Fetcher.FetchListener
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779$16(Audio540779 paramAudio540779, AudioItem paramAudioItem)
  {
    this.activity = paramAudio540779;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(FetchResult paramFetchResult)
  {
    // Passes the fetch result to the activity together with the item it was fetched for.
    Audio540779.access$3300(this.activity, this.item, paramFetchResult);
  }

  @Override
  public final void onStatus(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 are stored as the last track-info text; every other code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastTrackInfoHtml = paramString;
  }
}
