/*
 * Declares the callback through which cache entry changes reach clients; AudioCacheMap calls it
 * outside its lock, once per actual change.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * What AudioCacheService offers to its clients. The screens only keep a field of this type.
 */
interface AudioCacheApi {

    /**
     * Told of every change to a url's cache entry, with the entry's state after the change.
     */
    interface StatusListener {
        void onStatusChanged(String url, CacheItem.CacheState state);
    }
}
