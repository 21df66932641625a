package com.lorvivex.freekidssongsoffline;

final class Audio540789$17 implements TrackInfoCallback {
    final Audio540789 audio;
    final AudioItem item;

    Audio540789$17(Audio540789 stream, AudioItem ai) {
        audio = stream;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackDetails info) {
        audio.removeDialog(3);
        audio.stopBlinking();
        audio.trackTitle = item.title;
        // Without info, artist, album and year are blanked so values from an earlier track are not
        // shown. Title and description always come from the item.
        if (info != null) {
            audio.trackArtist = info.artist;
            audio.trackAlbum = info.album;
            audio.trackYear = info.year;
        } else {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
        }
        audio.trackShoutcast = "";
        audio.trackDescription = item.description;
        audio.refreshTrackInfoText();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoState();
        audio.showDialog(2);
    }
}
