package com.lorvivex.freekidssongsoffline;

final class Audio540779FetchListener
  implements Downloader.Callback
{
  final Audio540779 activity;
  final AudioItem item;

  Audio540779FetchListener(Audio540779 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(DownloadResult result)
  {
    // Passes the fetch result to the activity together with the item it was fetched for.
    this.activity.showTrackInfo(this.item, result);
  }

  @Override
  public final void onError(String html, int code)
  {
    // Only status codes -3 and -1 are stored as the last track-info text; every other code is
    // ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastTrackInfoHtml = html;
  }
}
