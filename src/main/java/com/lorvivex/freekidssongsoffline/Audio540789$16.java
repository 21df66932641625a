package com.lorvivex.freekidssongsoffline;

final class Audio540789$16 implements Downloader.Callback {
    final Audio540789 audio;
    final AudioItem item;

    Audio540789$16(Audio540789 stream, AudioItem ai) {
        audio = stream;
        item = ai;
    }

    @Override
    public final void onResult(DownloadResult result) {
        // Passes the loaded result on together with the item this lookup was for.
        audio.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String error, int status) {
        // Only failure codes -3 and -1 keep the error text. Every other failure is ignored.
        if (status == -3 || status == -1) {
            audio.lastBadHtml = error;
        }

    }
}
