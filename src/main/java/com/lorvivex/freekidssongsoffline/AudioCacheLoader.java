/*
 * Each request runs on the IntentService worker thread, one at a time, and the outcome goes back
 * as a local broadcast whose action ends in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a new map and registers it under the file's name before it reports
 * LOADED, so the receiver finds it there. A missing file gives FILE_NOT_FOUND, an unreadable one
 * ERROR. MERGE_AND_DELETE is handed back as it came.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same key names the file in the request and in the reply.
     */
    private static final String EXTRA_FILENAME = "com.lorvivex.freekidssongsoffline.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.lorvivex.freekidssongsoffline.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            map.read(getFileStreamPath(fileName));
            // Reached only when read() returned, so a failed read registers nothing and leaves any
            // map already under the name in place.
            AudioCacheService.registerCacheMap(fileName, map);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        // Echoed unchanged, or false when the request carried none.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
