package com.lorvivex.freekidssongsoffline;

final class Audio540789$17 implements InfoCallback {
    final Audio540789 audio;
    final AudioItem item;

    Audio540789$17(Audio540789 stream, AudioItem ai) {
        audio = stream;
        item = ai;
    }

    @Override
    public final void onInfoReceived(TrackInfo info) {
        audio.removeDialog(3);
        Audio540789.access$5300(audio);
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
        Audio540789.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio540789.access$5500(audio);
        audio.showDialog(2);
    }
}
