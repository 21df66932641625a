package com.lorvivex.freekidssongsoffline;

//shows the fetched track info for the item, or keeps the text of a failed fetch
final class Audio540737FetchListener implements Downloader.Callback{
	final Audio540737 activity;
	final AudioItem item;

	Audio540737FetchListener(Audio540737 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(DownloadResult fetchResult){
		activity.showTrackInfo(item, fetchResult);
	}

	@Override
	public final void onError(String errorMessage, int responseCode){
		switch(responseCode){
		case -3: 
		case -1: 
			activity.lastBadHtml = errorMessage;
		}
	}
}
