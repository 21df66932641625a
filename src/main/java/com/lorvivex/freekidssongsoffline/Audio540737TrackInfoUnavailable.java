package com.lorvivex.freekidssongsoffline;

import android.widget.Toast;

//tells the user that the track info could not be got
final class Audio540737TrackInfoUnavailable implements Runnable{
	final Audio540737 activity;

	Audio540737TrackInfoUnavailable(Audio540737 activity){
		this.activity = activity;
	}

	@Override
	public final void run(){
		activity.removeDialog(3);
		// Only the dialog is removed; no track info is shown.
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
