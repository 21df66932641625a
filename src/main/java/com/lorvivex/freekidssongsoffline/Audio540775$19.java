package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

final class Audio540775$19
  implements Runnable
{
  final Audio540775 this$0;
  
  Audio540775$19(Audio540775 activity)
  {
    this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed and no info dialog follows. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
