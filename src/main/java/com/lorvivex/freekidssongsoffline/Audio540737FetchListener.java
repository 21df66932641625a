package com.lorvivex.freekidssongsoffline;

//shows the fetched track info for the item, or keeps the text of a failed fetch
final class Audio540737FetchListener implements TrackInfoFetcher.FetchListener{
	final Audio540737 activity;
	final AudioItem item;

	Audio540737FetchListener(Audio540737 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult){
		activity.showTrackInfo(item, fetchResult);
	}

	@Override
	public final void onFetchFailed(String errorMessage, int responseCode){
		switch(responseCode){
		case -3: 
		case -1: 
			activity.lastBadHtml = errorMessage;
		}
	}
}
