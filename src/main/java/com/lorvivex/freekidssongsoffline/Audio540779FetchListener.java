/*
 * Downloader callback for one AudioItem on an Audio540779 screen: a finished download is handed
 * with its item to showTrackInfo, and a bad or missing status page leaves the failed uri in the
 * activity's lastBadUri.
 */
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
  public final void onError(String uri, int code)
  {
    // Only BAD_STATUS_PAGE and NO_STATUS_PAGE store the uri; every other code is ignored.
    if ((code == Downloader.BAD_STATUS_PAGE) || (code == Downloader.NO_STATUS_PAGE))
      this.activity.lastBadUri = uri;
  }
}
