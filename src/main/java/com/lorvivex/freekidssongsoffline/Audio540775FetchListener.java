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
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. All other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.activity.lastInfoHtml = html;
    }
  }
}
