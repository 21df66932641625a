/*
 * Receives the outcome of a status-page download for one AudioItem on an Audio540775 screen: a
 * result goes with its item to showTrackInfo, and a bad or missing status page stores the failed
 * uri in the activity's lastBadUri.
 */
package com.lorvivex.freekidssongsoffline;

final class Audio540775FetchListener
  implements Downloader.Callback
{
  final Audio540775 activity;
  final AudioItem item;
  
  Audio540775FetchListener(Audio540775 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.activity.showTrackInfo(this.item, result);
  }
  
  @Override
  public final void onError(String uri, int code)
  {
    // Only BAD_STATUS_PAGE and NO_STATUS_PAGE keep the uri. All other codes are ignored.
    if ((code == Downloader.BAD_STATUS_PAGE) || (code == Downloader.NO_STATUS_PAGE)) {
      this.activity.lastBadUri = uri;
    }
  }
}
