package com.lorvivex.freekidssongsoffline;

final class Audio540775$16
  implements Downloader.Callback
{
  final Audio540775 this$0;
  final AudioItem val$item;
  
  Audio540775$16(Audio540775 activity, AudioItem item)
  {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onResult(DownloadResult result)
  {
    this.this$0.showTrackInfo(this.val$item, result);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML. All other codes are ignored.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastInfoHtml = html;
    }
  }
}
