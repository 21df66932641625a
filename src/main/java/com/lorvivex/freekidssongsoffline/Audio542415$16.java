package com.lorvivex.freekidssongsoffline;

/**
 * Receives the fetch outcome for one item.
 */
final class Audio542415$16
        implements Downloader.Callback {
    final Audio542415 this$0;
    final AudioItem val$item;

    Audio542415$16(Audio542415 paramAudio542415, AudioItem paramAudioItem) {
        this$0 = paramAudio542415;
        val$item = paramAudioItem;
    }

    @Override
    public final void onError(String lastBadHtml, int errorCode) {
        // Only error codes -3 and -1 store the returned html; every other code is ignored here.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(DownloadResult result) {
        this.this$0.showTrackInfo(val$item, result);
    }
}
