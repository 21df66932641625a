package com.lorvivex.freekidssongsoffline;

final class Audio540789$18 implements Runnable {
    final Audio540789 audio;
    final AudioItem item;

    Audio540789$18(Audio540789 stream, AudioItem ai) {
        audio = stream;
        item = ai;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.clearTrackInfoState();
        // The fallback shows the item's own title and description and blanks every other field, so
        // nothing from an earlier track remains.
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackYear = "";
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
