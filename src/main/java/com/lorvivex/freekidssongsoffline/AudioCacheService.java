/*
 * Keeps the current audio cache map, starts audio downloads through FileDownloader, and saves and
 * loads cache maps through AudioCacheSaver and AudioCacheLoader, re-broadcasting every outcome as
 * local AudioCache broadcasts. Requests arrive as start intents in onStartCommand or as direct
 * calls from bound clients, and the helper services answer with local broadcasts that four inner
 * receivers, registered in onCreate, turn into updates of cacheMap, pendingUrls and
 * activeDownloads. Map objects pass between this service and its helpers through the static
 * cacheMaps registry, keyed by cache file name. Every status change stamps lastChangeMillis, and
 * every confirmed save stamps lastSaveMillis, so comparing the two decides whether the map must be
 * written again. onCreate must run before any other method, because broadcastManager and the
 * receivers are only set up there.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get this instance directly through the ServiceBinder returned by onBind, while
 * other components drive it with start intents. All results go out through broadcastManager, so
 * only receivers in the same process see them.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is in cacheMap, empty until switchCache or setCurrentCache
     * sets it. It is the fallback file name for SAVE_CACHE and LOAD_CACHE, and it is stamped on
     * download requests so the receivers can tell downloads made for the current cache from those
     * made for another.
     */
    private String currentFileName = "";
    /**
     * File a load is currently running for, or empty when no load is in flight. loadCache skips a
     * second request for the same name, and the loader receiver only reports CANCELLED,
     * FILE_NOT_FOUND and ERROR for this name.
     */
    private String loadingFileName;
    /**
     * Load to start once the running save reports back. Each saver outcome (SAVED, CANCELLED or
     * ERROR) that matches savingFileName starts loadCache for it when it is non-empty and then
     * clears it.
     */
    private String queuedFileName = "";
    /**
     * File a save is in flight for, empty when none is. startSaver refuses a second save of the
     * same name until the saver receiver clears it.
     */
    private String savingFileName;
    /**
     * Time of the last status change or load. The map counts as dirty while this is later than
     * lastSaveMillis; for example, a change at 1000 and a save at 900 is dirty, and a SAVED report
     * at 1200 makes it clean again.
     */
    private long lastChangeMillis;
    /**
     * Only a SAVED report matching savingFileName sets this, so a cancelled or failed save leaves
     * the map dirty.
     */
    private long lastSaveMillis;

    /**
     * Created in onCreate and used both for every outgoing broadcast and for registering the four
     * receivers.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Called after the STATUS_CHANGE broadcast for each status change. When it is null, only the
     * broadcast goes out.
     */
    private AudioCacheApi.StatusListener externalStatusListener;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs handed to FileDownloader whose outcome has not arrived yet. Every removal resets the
     * set to null once it is empty, so isPending and addPending both handle null.
     */
    private Set<String> pendingUrls;
    /**
     * Number of downloads started by download() and not yet finished. Each finish that counts as
     * pending decrements it, clamped at zero, and reaching zero saves the map if it is dirty and
     * leaves the foreground.
     */
    private int activeDownloads;

    /**
     * Turns AudioCacheMap delete results into a DELETED broadcast on success, or an ERROR
     * broadcast carrying a localized message that names the path.
     */
    private AudioCacheMap.DeleteListener cacheMapListener = new AudioCacheMap.DeleteListener()
    {
        @Override
        public void onDeleteResult(String fileName, String path, boolean succeeded)
        {
            if (succeeded) {
                sendDeleted(fileName, path);
            } else {
                sendErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Map serving all requests. setCurrentCache and a merge replace it, and onDestroy sets it to
     * null, which is why every public accessor checks for null.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheMapListener);
    /**
     * Relays each map status change as a STATUS_CHANGE broadcast, with the state's enum name and
     * the URL under the FILE extra.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String url, CacheItem.CacheState status) {
            // Stamping the time here is what marks the map dirty, so persistIfChanged saves it
            // once downloads finish.
            lastChangeMillis = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.STATUS", status.name());
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILE", url);
            broadcastManager.sendBroadcast(intent);

            if (externalStatusListener != null) externalStatusListener.onStatusChanged(url, status);
        }
    };

    /**
     * Stores a map in the static registry under a cache file name, or removes the entry when the
     * map is null; a null or empty name is ignored. The null case has to go through remove because
     * ConcurrentHashMap rejects null values.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap) {

        if (fileName == null || fileName.length() <= 0 ) return;

        // The registry is created lazily on the first registration.
        if (cacheMaps == null) cacheMaps = new java.util.concurrent.ConcurrentHashMap
                <String, AudioCacheMap>();
        if (cacheMaps == null) return;

        if (cacheMap != null) {
            cacheMaps.put(fileName, cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or when no map is stored
     * under the name. setCurrentCache treats null as meaning the map must be loaded from its file.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName == null || fileName.length() <= 0 ) return null;

        return cacheMaps != null ? cacheMaps.get(fileName) : null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind hands out a new ServiceBinder wrapping this instance, so clients call the
        // public methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        // Set here so the connectivity checks in download and deleteCached have a context to use.
        ConnectivityUtils.context = getApplicationContext();

        notificationManager =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel; this id must match the one passed to
        // the builder in getNotificationBuilder. The channel has low importance and is hidden on
        // the lock screen, with no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already made a map; this only replaces a missing map or the EMPTY
        // sentinel. It then attaches statusListener so status changes reach the broadcasts.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) cacheMap = new AudioCacheMap(cacheMapListener);
        cacheMap.statusListener = statusListener;

        // Each receiver is created and registered only while its field is null, so a second
        // registration cannot happen; onDestroy unregisters each one and nulls its field.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts with no save in flight, so the first startSaver call is not blocked.
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts with no load in flight, so the first loadCache call is accepted.
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no helper report can change state while the service
        // is shutting down.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This must run before cacheMap is set to null: saveCache passes cacheMap to startSaver,
        // which does nothing when the map is null.
        persistIfChanged();
        if (cacheMap != null) {
            // Detaches the listeners, so a map still held in the static registry no longer calls
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the action of the start intent. START and SET_ITEM do nothing beyond starting the
        // service, and an unknown action is ignored.
        String action = intent.getAction();

        if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.START")) {
        } else if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
            // A missing file name falls back to the current cache name. When both are empty,
            // startSaver returns without doing anything.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.lorvivex.freekidssongsoffline.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save only happens when the map is dirty; without it,
            // the save always happens.
            if (!onlyIfChanged || isDirty()) saveCache(fileName);
        } else if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) && currentFileName != null
                    && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(fileName);
        } else if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false);
            PendingIntent alternativeIntent = intent.getParcelableExtra(
                    "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT");
            // The optional AUTOPLAY_INTENT is a PendingIntent that is fired when the download
            // completes.
            download(url, overwrite, autoplay, alternativeIntent);

        } else if (action.equals("com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
            deleteCached(url);
        }

        // START_NOT_STICKY keeps the system from recreating the service after it is killed unless
        // start requests are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Handles FileDownloader broadcasts. An event is processed when its download was requested for
     * the current cache file, or when the current map tracks the URL anyway.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            String cacheFileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.AUDIO_CACHE_FILENAME");
            // True only when the request was stamped with the name that is current now; the flag
            // is false for downloads requested before a cache switch.
            boolean fileNameMatches = cacheFileName != null &&
                    cacheFileName.equals(currentFileName);

            if ("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (fileNameMatches|| cacheMap.isTracked(url))) {
                    String path = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH");

                    // Marks the URL as downloading, adds it to the pending set (a set, so a repeat
                    // is harmless) and re-broadcasts the event with the URL and target path.
                    cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADING);
                    addPending(url);

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.DOWNLOADING");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
                    broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }

            if ("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (fileNameMatches || cacheMap.isTracked(url)) {
                        String path = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH");

                        // Marks the file as present and then sets DOWNLOADED. The status change
                        // goes through statusListener, which marks the map dirty.
                        cacheMap.setDownloaded(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheState.DOWNLOADED);

                        // Fires the caller's autoplay PendingIntent only now that the file exists.
                        if (intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false)) {
                            PendingIntent alternativeIntent = intent.getParcelableExtra(
                                    "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT");
                            if (alternativeIntent != null) {
                                try {
                                    alternativeIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // A cancelled autoplay intent is ignored.
                                }
                            }
                        }

                        // This has to be read before the URL is removed below, because removal
                        // would make isPending false. For example, with two downloads running,
                        // activeDownloads is 2; the first DOWNLOADED brings it to 1, and the
                        // second brings it to 0, saves if dirty and removes the notification
                        // through stopForeground(true).
                        boolean isPending = fileNameMatches || isPending(url);

                        if (pendingUrls != null) {
                            pendingUrls.remove(url);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }

                        sendDownloaded(url, path);

                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                persistIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This block also runs when the current map tracks the URL but the request
                    // named another cache file, so both that file and the current map record the
                    // download.
                    if (!fileNameMatches) {
                        // The download was scheduled for another cache file: let the updater
                        // record it there.
                        String path = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH");
                        // Forwarding needs a non-empty cache file name, URL and path. The original
                        // extras are copied first, so AUTOPLAY and AUTOPLAY_INTENT travel along
                        // and come back in the updater's SAVED broadcast.
                        if (cacheFileName != null && cacheFileName.length() > 0 &&
                                url != null && url.length() > 0 &&
                                path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent(
                                    "com.lorvivex.freekidssongsoffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUDIO_CACHE_FILENAME", cacheFileName);
                            updaterIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.KEY", url);
                            updaterIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PATH", path);
                            // ContextCompat uses startForegroundService on Android O and later and
                            // startService before that.
                            android.support.v4.content.ContextCompat.
                                    startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }

            // PROGRESS only updates the notification. Missing byte counts default to 0, and both
            // counts are cast to int for setProgress.
            if ("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (fileNameMatches || cacheMap.isTracked(url))) {
                    long progressBytes = intent
                            .getLongExtra("com.lorvivex.freekidssongsoffline.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.lorvivex.freekidssongsoffline.extra.TOTAL_BYTES", 0);
                    String fileName = "";
                    String path = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH");
                    // The target path is trimmed to its last segment after '/', or after '\\' if
                    // there is no '/'. For example, "/data/a/song.mp3" becomes "song.mp3", and a
                    // path with neither separator is shown whole.
                    if (path != null) {
                        fileName = path;
                        // File name trim:
                        int lastPathIndex = fileName.lastIndexOf('/');
                        if (lastPathIndex < 0) lastPathIndex = fileName.lastIndexOf('\\');
                        if (lastPathIndex >= 0) fileName = fileName.substring(lastPathIndex + 1);
                    }

                    // The builder is shared, so the content text set here stays until download()
                    // resets it. Posting under the foreground notification's id replaces that
                    // notification in place.
                    Notification notification = AudioCacheService.this.getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (fileNameMatches || cacheMap.isTracked(url))) {

                    // CANCELLED sets the status and does the same pending and counter bookkeeping
                    // as DOWNLOADED, but sends no broadcast of its own besides STATUS_CHANGE.
                    cacheMap.setStatus(url, CacheItem.CacheState.CANCELLED);

                    boolean isPending = fileNameMatches || AudioCacheService.this.isPending(url);

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lorvivex.freekidssongsoffline.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI");
                if (url != null && url.length() > 0 &&
                        (fileNameMatches || cacheMap.isTracked(url))) {

                    // On ERROR the downloader's message is sent in the FILE extra of the
                    // AudioCache ERROR broadcast. Without a message, sendError sends an empty
                    // FILE.
                    cacheMap.setStatus(url, CacheItem.CacheState.ERROR);

                    String errorMessage = intent.getStringExtra(
                            "com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.ERROR");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.FILE", errorMessage);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        sendError();
                    }

                    boolean isPending = fileNameMatches || AudioCacheService.this.isPending(url);

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver reports. A report is only acted on when its file name equals
     * savingFileName, so reports for other saves change nothing.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    lastSaveMillis = System.currentTimeMillis();

                    Intent broadcast = new Intent();
                    broadcast.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.SAVED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcast);

                    // savingFileName is cleared before the queued load starts, so a later save of
                    // the same name is not refused.
                    savingFileName = "";
                    // Note: if there is a queued operation, activate it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelled(fileName);
                    savingFileName = "";
                    // Note: if there is a queued operation, activate it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            if ("com.lorvivex.freekidssongsoffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendError();
                    savingFileName = "";
                    // Note: if there is a queued operation, activate it.
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadCache(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader reports. A plain load is applied only if its file is still current,
     * and a merge-and-delete load folds another cache file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // In merge mode the map loaded for fileName is looked up in the static
                    // registry; if no map is stored there, nothing happens and no LOADED is sent.
                    if (intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded map with the current one, then delete its file.
                        if (!fileName.equals(currentFileName)) {
                            AudioCacheMap mergeMap = AudioCacheService.getCacheMap(fileName);
                            if (mergeMap != null) {
                                mergeMap.deleteListener = cacheMapListener;
                                mergeMap.statusListener = statusListener;

                                // The loaded map takes in the entries of the current map and then
                                // becomes the current map. It is registered under currentFileName
                                // so the registry matches what the service now uses.
                                if (mergeMap != cacheMap && cacheMap != null) {
                                    mergeMap.merge(cacheMap);
                                }
                                cacheMap = mergeMap;
                                AudioCacheService.registerCacheMap(currentFileName, cacheMap);

                                // The merged file sits in the app's private files directory and is
                                // deleted on a background task whose result is ignored. It is then
                                // marked not found and removed from the registry, so
                                // mergeAndDelete will not request it again.
                                File mergeFile = AudioCacheService.this.getFileStreamPath
                                        (fileName);
                                String path = mergeFile.getAbsolutePath();
                                if (mergeFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean deleted)
                                        {
                                        }
                                    }).execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps!=null) cacheMaps.remove(fileName);

                                lastChangeMillis = System.currentTimeMillis();
                                sendLoaded(fileName);
                            }
                        }
                    } else {
                        // A load result for a file that is no longer current is dropped here, and
                        // loadingFileName is left as it is.
                        if (fileName.equals(currentFileName)) {
                            // With dismiss set, setCurrentCache takes the registered map for this
                            // name and merges the existing map into it when the two are different
                            // objects.
                            setCurrentCache(fileName, true);
                            if (fileName.equals(queuedFileName)) {
                                queuedFileName = "";
                            }

                            lastChangeMillis = System.currentTimeMillis();
                            sendLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            // Only a cancellation of the load in flight is reported, and it frees loadingFileName.
            if ("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelled(fileName);
                    loadingFileName ="";
                }
            }
            if ("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                // In merge mode a missing file is only recorded, so mergeAndDelete skips it later;
                // no broadcast goes out.
                if (intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.MERGE_AND_DELETE", false)) {
                    // Note: remember the missing file so that it is not merged again.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName ="";
                    }
                }
            }
            if ("com.lorvivex.freekidssongsoffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME");
                // A failed merge is dropped silently; only a failed plain load of the file in
                // flight is reported.
                if (!intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.MERGE_AND_DELETE", false)) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        sendError();
                        loadingFileName ="";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater reports for downloads recorded into another cache file. It does
     * the same pending and counter bookkeeping as the downloader receiver, but it reads the KEY
     * and PATH extras and counts an event as pending only from the pending set.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    String path = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.PATH");

                    // AUTOPLAY and AUTOPLAY_INTENT are there because the original download extras
                    // were copied into the updater request.
                    if (intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false)) {
                        PendingIntent alternativeIntent = intent.getParcelableExtra(
                                "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT");
                        if (alternativeIntent != null) {
                            try {
                                alternativeIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // A cancelled autoplay intent is ignored.
                            }
                        }
                    }

                    boolean isPending = isPending(url);

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    sendDownloaded(url, path);

                    if (isPending) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            persistIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    // Returns early for URLs not in the pending set, so activeDownloads is only
                    // decremented for downloads this service counted.
                    if (!isPending(url)) return;

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.lorvivex.freekidssongsoffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.KEY");
                if (url != null && url.length() > 0) {
                    if (!isPending(url)) return;

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) pendingUrls = null;
                    }

                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        persistIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Creates the single builder on first use; the foreground notification and the progress
     * updates share it. setOnlyAlertOnce keeps repeated progress updates from alerting again, and
     * setOngoing keeps the notification from being swiped away.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat
                    .Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Shorthand for download with no overwrite, no autoplay and no autoplay intent.
     */
    public final boolean requestDownload(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true when the url to download is already pending, already
     * cached with its file present, or handed to FileDownloader. Returns false when there is no
     * map, the url is empty, or there is no connection.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent alternativeIntent)
    {
        // Pre-check: if the file is pending for download, skip.
        if (isPending(url)) return true;

        // The content text is reset so a file name left over from an earlier progress update does
        // not show. The notification is built even when a check below returns early.
        Notification downloadingNotification = getNotificationBuilder()
                .setContentText("").build();

        if (cacheMap == null || url == null || url.length() <= 0) return false;
        // A cached entry only counts when its file still exists; it is then set to READY and
        // announced with ALREADY_IN_CACHE. If the file is gone, the URL falls through and is
        // downloaded again.
        if (!overwrite && cacheMap.isCached(url)) {
            String path = cacheMap.getPath(url);
            if (new File(path).exists()) {
                cacheMap.setStatus(url, CacheItem.CacheState.READY);

                Intent broadcast = new Intent();
                broadcast.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.ALREADY_IN_CACHE");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
                broadcast.putExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH", path);

                broadcastManager.sendBroadcast(broadcast);

                return true;
            }
        }

        if (!ConnectivityUtils.isOnline()) return false;

        // The status, the target directory and the stored path are all set before FileDownloader
        // starts, so later events and getFilePath see the same path.
        cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);

        new File(cacheMap.getDirectory()).mkdirs();
        String path = cacheMap.buildPath(url);
        cacheMap.setPath(url, path);
        Intent intent = new Intent(this,
                FileDownloader.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH", cacheMap.getPath(url));
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", autoplay);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (alternativeIntent != null)
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT", alternativeIntent);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.OVERWRITE", false);
        ArrayList<String> errorMimeTypes = new ArrayList<String>();
        errorMimeTypes.add("text/html");
        intent.putStringArrayListExtra("com.lorvivex.freekidssongsoffline.extra.UNACCEPTABLE_MIME_TYPES", errorMimeTypes);
        // Every started download is counted before startForeground, and one decrement in the
        // receivers matches it. The service stays in the foreground until the count returns to
        // zero.
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, downloadingNotification);
        startService(intent);

        // The URL is added after starting, and the pre-check at the top then returns true for
        // repeated requests while the download is outstanding.
        addPending(url);

        return true;
    }

    /**
     * Sends a CANCEL request to FileDownloader only for a QUEUED or DOWNLOADING entry. The map
     * status and counters change later, when the CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) return;

        CacheItem.CacheState current = cacheMap.getStatus(url);
        if (current == CacheItem.CacheState.QUEUED ||
                current == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new android.content.Intent(
                    "com.lorvivex.freekidssongsoffline.FileDownloader.action.CANCEL", null, getApplicationContext(),
                    FileDownloader.class);
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUDIO_CACHE_FILENAME", currentFileName);
            startService(intent);
        }
    }

    /**
     * Returns false without a map, with an empty URL, when offline or when the URL is not cached.
     * Otherwise it returns true whether the file is being deleted, was already missing (the entry
     * is then reset to not downloaded and READY) or has no stored path (nothing changes). The
     * deletion result arrives later in the callback.
     */
    public final boolean deleteCached(String url) {
        if (cacheMap == null || url == null || url.length() <= 0) return false;

        if (ConnectivityUtils.isOnline() && cacheMap.isCached(url)) {
            final String path = cacheMap.getPath(url);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean deleted)
                        {
                            if (deleted) {
                                // Resets the entry only after the file is really gone, so a failed
                                // delete leaves it marked as downloaded.
                                cacheMap.setDownloaded(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                sendDeleted(url, path);
                            } else {
                                sendErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);

                    return true;
                } else {
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
            }

            return true;
        }

        return false;
    }

    public final CacheItem getItem(String url) {
        // Without a map, CacheItem.empty() is returned instead of null.
        return cacheMap != null ? cacheMap.getItem(url) : CacheItem.empty();
    }

    public final void setProgress(String url, int progress) {
        if (cacheMap != null) cacheMap.setProgress(url, progress);
    }

    public final void setItemStatus(String url, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setStatus(url, status);
    }

    public final boolean isTracked(String key) {
        // Without a map every key counts as untracked, so the receivers' isTracked checks fail.
        return cacheMap != null ? cacheMap.isTracked(key) : false;
    }

    public final boolean isCached(String key) {
        return cacheMap != null ? cacheMap.isCached(key) : false;
    }

    public final String getFilePath(String key) {
        // An empty string instead of null when there is no map.
        return cacheMap != null ? cacheMap.getPath(key) : "";
    }

    public final void markDownloaded(String url, boolean downloaded) {
        if (cacheMap != null) cacheMap.setDownloaded(url, downloaded);
    }

    /**
     * Makes the given cache file the current one; the previous current cache is registered and
     * saved first.
     */
    public final void switchCache(String fileName) {
        // An empty name is ignored; a null name throws here.
        if (fileName.length() <= 0) return;

        if (cacheMap != null) {
            // Switching to the cache that is already current does nothing.
            if (fileName.equals(currentFileName)) return;
            // With no current name there is no file to save, so the new map is adopted with
            // dismiss set, and the in-memory entries merge into it if it is already registered.
            if (currentFileName == null || currentFileName.length() <= 0) {
                setCurrentCache(fileName, true);
                return;
            }
            // The outgoing map is registered under its own name and saved before the switch, and
            // no merge follows, so each file keeps its own entries.
            registerCacheMap(currentFileName, cacheMap);
            saveCache(currentFileName);
        }
        setCurrentCache(fileName, false);
    }

    private void addPending(String url) {
        // The set is created lazily, because each removal sets it back to null once it is empty.
        if (pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<String>();
        pendingUrls.add(url);
    }

    final boolean isPending(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * Dirty while the last change is later than the last confirmed save.
     */
    private boolean isDirty() {
        return lastChangeMillis > lastSaveMillis;
    }

    private void persistIfChanged() {
        if (isDirty()) {
            saveCache(currentFileName);
        }
    }

    private void saveCache(String fileName) {
        // Always saves the current map, even when fileName names another file, as a SAVE_CACHE
        // intent with an explicit name can request.
        startSaver(fileName, cacheMap);
    }

    private void startSaver(String fileName, AudioCacheMap map) {

        if (fileName == null || fileName.length() <= 0 || map == null) return;

        // A save already in flight for this name is not repeated; a save for another name replaces
        // savingFileName.
        if (fileName.equals(savingFileName)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The saver picks the map up from the shared registry.
        registerCacheMap(fileName, map);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);
        // Set before the saver starts, so the saver receiver recognizes its reports.
        savingFileName = fileName;
        android.support.v4.content.ContextCompat.
                startForegroundService(this, intent);
    }

    final void loadCache(String fileName) {
        // Skip a request for the cache file that is already being loaded.
        if (fileName == null || fileName.length() <= 0 || fileName.equals(loadingFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);

        // Set before the loader starts, so the loader receiver accepts its CANCELLED,
        // FILE_NOT_FOUND and ERROR reports.
        loadingFileName = fileName;
        startService(intent);

        // The queued load is being served now.
        if (fileName.equals(queuedFileName)) queuedFileName = "";
    }

    /**
     * Points the service at the map for newFileName. Without a registered map, an empty one is
     * registered under the name and a load starts; its LOADED report later calls this method again
     * with dismiss set, now finding the registered map.
     */
    private void setCurrentCache(String newFileName, boolean dismiss) {
        AudioCacheMap newCacheMap = getCacheMap(newFileName);
        if (newCacheMap == null) {
            cacheMap = new AudioCacheMap(cacheMapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(newFileName, cacheMap);

            loadCache(newFileName);

        } else {
            newCacheMap.deleteListener = cacheMapListener;
            newCacheMap.statusListener = statusListener;

            // With dismiss set, the outgoing map's entries are merged into the incoming map;
            // without it, the outgoing map is left untouched, as switchCache has already saved it.
            if (dismiss && cacheMap != null) {
                if (newCacheMap != cacheMap) newCacheMap.merge(cacheMap);
            }
            cacheMap = newCacheMap;
        }
        // The name changes only after the map is in place, so the receivers' file-name checks
        // match the new map.
        currentFileName = newFileName;
    }

    /**
     * Announces a finished load or merge by cache file name.
     */
    final void sendLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers, so a listener cannot tell a cancelled save from a
     * cancelled load by the action alone.
     */
    final void sendCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for downloads into the current map and for updater reports about other cache
     * files.
     */
    final void sendDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", url);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reports an error with an empty FILE extra and no message.
     */
    final void sendError() {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike sendError, this carries the localized text under ERROR_MESSAGE and the affected name
     * or URL under FILE.
     */
    final void sendErrorMessage(String fileName, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.lorvivex.freekidssongsoffline.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILE", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader to merge the given cache file into the current one and to delete it
     * afterwards, unless the file was already found missing or is the current one.
     *
     * NOTE: the merge operation is not performed here.
     */
    public final void mergeAndDelete(String fileName) {
        if (fileName.length() <= 0) return;

        boolean notFound = false;
        if (fileName.length() > 0) {
            // The "notfound_" flag for this name is written by markNotFound when a merge finds the
            // file missing or completes.
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        if (notFound) return;
        // The current cache cannot be merged into itself.
        if (fileName.equals(currentFileName)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FILENAME", fileName);
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.MERGE_AND_DELETE", true);

        // The result arrives in the loader receiver with MERGE_AND_DELETE set, and that receiver
        // does the merge and the deletion.
        startService(intent);
    }

    /**
     * Records in private preferences that a cache file is gone, so mergeAndDelete skips it from
     * then on. apply() writes asynchronously, and an empty name is ignored.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) return;

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + fileName, true);
        editor.apply();
    }

    /**
     * Registry shared by every instance in the process. It outlives the service, so maps stored in
     * it survive onDestroy with their listeners detached.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
}
