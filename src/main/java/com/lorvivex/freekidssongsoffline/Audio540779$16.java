package com.lorvivex.freekidssongsoffline;

final class Audio540779$16
  implements Downloader.Callback
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779$16(Audio540779 paramAudio540779, AudioItem paramAudioItem)
  {
    this.activity = paramAudio540779;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(DownloadResult paramFetchResult)
  {
    // Passes the fetch result to the activity together with the item it was fetched for.
    this.activity.showTrackInfo(this.item, paramFetchResult);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only status codes -3 and -1 are stored as the last track-info text; every other code is
    // ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastTrackInfoHtml = paramString;
  }
}
