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
	public final void onError(String uri, int code){
		switch(code){
		case Downloader.BAD_STATUS_PAGE: 
		case Downloader.NO_STATUS_PAGE: 
			activity.lastBadUri = uri;
		}
	}
}
