package com.lorvivex.freekidssongsoffline;

//shows the fetched track info for the item, or keeps the text of a failed fetch
final class Audio540733FetchListener implements TrackInfoFetcher.FetchListener{
	final Audio540733 activity;
	final AudioItem item;

	Audio540733FetchListener(Audio540733 activity, AudioItem item){
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onFetched(FetchResult fetchResult){
		activity.showTrackInfo(item, fetchResult);
	}

	@Override
	public final void onFetchFailed(String str, int i){
		switch (i){
		case -3:
		case -1:
			activity.lastBadHtml = str;
			break;
		}
	}
}
