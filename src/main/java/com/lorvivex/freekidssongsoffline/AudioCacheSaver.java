/*
 * Each request is served on the IntentService worker: the map is looked up in AudioCacheService's
 * registry by file name and written, and the result goes back by local broadcast carrying the same
 * file name.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under a cache file name to the app's file of that name. It is started
 * as a foreground service and so goes to the foreground on each start.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.lorvivex.freekidssongsoffline.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called on the main thread for each start, before the request is queued, so the service
        // is in the foreground before the write begins.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_offline_list))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        // The superclass queues the intent for onHandleIntent and stops the service once the queue
        // is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * SAVED once written, ERROR when the file cannot be written, CANCELLED when no map is
     * registered under the name any more.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        // Looked up when the request is served, so a map removed after the request was sent makes
        // the request CANCELLED.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result;
        if (map == null) {
            result = "CANCELLED";
        } else {
            try {
                map.write(getFileStreamPath(fileName));
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
