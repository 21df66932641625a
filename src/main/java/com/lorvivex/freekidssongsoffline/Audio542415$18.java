package com.lorvivex.freekidssongsoffline;

final class Audio542415$18
        implements Runnable {
    final Audio542415 this$0;
    final AudioItem val$item;

    Audio542415$18(Audio542415 paramAudio542415, AudioItem paramAudioItem) {
        this$0 = paramAudio542415;
        val$item = paramAudioItem;
    }

    /**
     * Shows dialog 2 with only the item's title and description, leaving every other info field
     * blank, without waiting for a lookup.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.clearTrackInfoState();
        this.this$0.infoTitle = val$item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
