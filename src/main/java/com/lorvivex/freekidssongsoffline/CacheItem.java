/*
 * Holds the mutable cache record of one url as plain fields that callers read and set directly.
 * empty() returns a fresh NONE record that is not shared, so changing it affects no other caller.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * The cache entry of one url: its state, whether its file is downloaded, where the file is and
 * the playback progress kept for it.
 */
class CacheItem {

    enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED }

    CacheState state = CacheState.NONE;
    boolean downloaded;
    /**
     * Local path of the cached file, null until a download is planned.
     */
    String fileName;
    int progress;

    /**
     * A new entry in state NONE, for urls the cache does not track.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
