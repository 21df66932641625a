/*
 * Serves one request at a time on the IntentService worker and replies by local broadcast; every
 * reply names the url under KEY, whatever the result.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one: the map registered
 * under that name, or else the one read from its file (a new one when there is no file), gets the
 * url as downloaded at its path and is written back. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.lorvivex.freekidssongsoffline.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Goes to the foreground with its own notification id before the request is queued, as
        // AudioCacheSaver does.
        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_offline_list))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * SAVED echoes the request's extras (KEY, PATH and the autoplay ones); CANCELLED when the
     * downloaded file is gone, so there is nothing to record; ERROR when the cache file cannot be
     * read or written.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");

        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", url);
        String result;
        // Checked first, so a file deleted since its download finished is not recorded and the
        // cache file is not touched.
        if (!new File(path).exists()) {
            result = "CANCELLED";
        } else {
            try {
                // The registered map is used when there is one, so the change lands in the copy
                // that other users hold.
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                if (map == null) {
                    map = new AudioCacheMap(null);
                    try {
                        map.read(getFileStreamPath(fileName));
                    } catch (FileNotFoundException e) {
                        // No file yet: the new map starts it.
                    }
                }
                // In this order, a listener that sees DOWNLOADED already finds the path set and
                // the downloaded flag on, so isCached() is true; a map read here has no status
                // listener.
                map.setPath(url, path);
                map.setDownloaded(url, true);
                map.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                // The whole map is written back, not only this entry.
                map.write(getFileStreamPath(fileName));
                broadcast.putExtras(intent);
                result = "SAVED";
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        // The action is set last, once the result is known.
        broadcast.setAction("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast." + result);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
