package com.lorvivex.freekidssongsoffline;

/**
 * Show initial Track Info dialog box.
 */
final class Audio540731$18 implements Runnable {
	final Audio540731 this$0;
	final AudioItem val$item;

	Audio540731$18(Audio540731 audio540731,
			AudioItem audioItem) {
		this.this$0 = audio540731;
		this.val$item = audioItem;
	}

	@Override
	public final void run() {
		// This first view shows only title and description. The other fields stay empty until the
		// track info arrives.
		this.this$0.removeDialog(3);
		this.this$0.prepareTrackInfoDialog();
		// restoreAlertDialogState runs here before the content is set, whereas the result callback
		// runs it afterwards.
		this.this$0.restoreAlertDialogState();
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		this.this$0.setTrackInfoDialogContent();
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
