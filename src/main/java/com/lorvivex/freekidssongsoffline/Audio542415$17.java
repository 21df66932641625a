package com.lorvivex.freekidssongsoffline;

final class Audio542415$17
        implements TrackInfoCallback {
    final Audio542415 this$0;
    final AudioItem val$item;

    Audio542415$17(Audio542415 paramAudio542415, AudioItem paramAudioItem) {
        this$0 = paramAudio542415;
        val$item = paramAudioItem;
    }

    /**
     * Swaps dialog 3 for dialog 2 once details arrive.
     */
    @Override
    public final void onTrackInfo(TrackDetails details) {
        this.this$0.removeDialog(3);
        this.this$0.stopBlinking();
        this.this$0.infoTitle = val$item.title;
        if (details != null) {
            this.this$0.infoArtist = details.artist;
            this.this$0.infoAlbum = details.album;
            this.this$0.infoYear = details.year;
        } else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        // Notes are always cleared, and the description always comes from the item rather than the
        // details.
        this.this$0.infoNotes = "";
        this.this$0.infoDescription = val$item.description;
        this.this$0.refreshTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.clearTrackInfoState();
        this.this$0.showDialog(2);
    }
}
