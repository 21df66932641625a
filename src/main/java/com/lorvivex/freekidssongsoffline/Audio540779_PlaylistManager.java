/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread and
 * reports each outcome as a local broadcast. Results are passed between intents through the static
 * shared playlist. A load or setSharedPlaylist must put a playlist there before an expand or save
 * can use it. Every step also writes a status into SharedPreferences, so other components can poll
 * it through the static status helpers. Cancel intents are handled on arrival in onStartCommand
 * rather than in the queue. They set volatile flags that the worker thread checks once the current
 * step finishes.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a separate
 * handler thread and reports the results through local broadcasts.
 */
public class Audio540779_PlaylistManager extends IntentService {
    /**
     * Carries a playlist from one intent to the next: successful loads and expands write it, and
     * expand and save read it. Being static, it outlives each service instance, which
     * IntentService stops once its queue is empty.
     */
    private static Playlist sharedPlaylist;
    /**
     * Replaced by each load and save, so a cancel always targets the file operation that is
     * currently running.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread; setStatus also mirrors it into preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true and never reset, so one cancel affects every later intent handled by
     * this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    private static final String ACTION_LOAD = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.CANCEL";
    public final static String ACTION_PLAYLIST_LOADED = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public final static String ACTION_PLAYLIST_EXPANDED = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public final static String ACTION_PLAYLIST_SAVED = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public final static String ACTION_PLAYLIST_NOT_LOADED = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public final static String ACTION_ERROR = "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_LOAD_FILENAME = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TYPES = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Read by the expand action as whether to save the expanded playlist to EXTRA_LOAD_FILENAME.
     */
    private static final String EXTRA_BUILD_AFTER_PARSING = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID";

    public static String getPrefix() {
        return "com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.";
    }

    /**
     * Creates an intent that makes this service load the given playlist file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio540779_PlaylistManager.class);
        intent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        // loadPlaylist treats any maximum age of zero or less as unlimited; without this extra the
        // handler would default to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);    // don't discard playlist if not current

        return intent;
    }

    public Audio540779_PlaylistManager() {
        super("Audio540779_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A file marked as saving is left alone so the save can finish, but a pending or running
        // expansion is cancelled in every case.
        if(status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if(expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            Intent bcastIntent;
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // 24*60*60*1000 is 86,400,000 ms, so a file older than one day is rejected as
                // STALE unless the caller overrides it.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                // broadcastError includes the file name only when it is non-null, so an empty name
                // is still sent to receivers.
                if(fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);
                // Checked after the load returns because onStartCommand may have cancelled it from
                // the main thread; cancellation takes priority even when a playlist was returned.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }else if (playlist != null) {
                    if (playlist != null) {
                        bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before broadcasting so that receivers calling getSharedPlaylist
                        // get the playlist named by EXTRA_PLAYLIST_ID.
                        sharedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_LOAD_FILENAME, fileName);
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                } else {
                    bcastIntent = new Intent();
                    bcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra(EXTRA_STATUS, status.name());
                    bcastIntent.putExtra(EXTRA_LOAD_FILENAME, fileName);
                    broadcastManager.sendBroadcast(bcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources res;
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion always builds on the playlist from an earlier load or
                // setSharedPlaylist; without one it fails at once.
                Playlist oldPl = sharedPlaylist;
                if (oldPl == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String pid = oldPl.id;

                // Each value is an array resource id that is passed to getStringArray below, so
                // the caller must supply real array ids.
                final int files = intent.getIntExtra(EXTRA_FILES, 0);
                final int titles = intent.getIntExtra(EXTRA_TITLES, 0);
                final int descriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS, 0);
                final int trackTypes = intent.getIntExtra(EXTRA_TYPES, 0);
                final String fileName = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                // A null file name passes this test, but savePlaylist then rejects it and sets
                // ERROR_SAVING; an empty name turns the save off.
                final boolean buildAfterParsing = ! "".equals(fileName) && intent.getBooleanExtra(EXTRA_BUILD_AFTER_PARSING, false);
                Playlist playlist = null;

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPl.id);
                    return;
                } else {
                    if (oldPl != null && (res = getResources()) != null) {
                        expander = new Playlist.PlaylistBuilder(oldPl.id, oldPl.name);
                        if (expander != null) {
                            String[] fileArray = res.getStringArray(files);
                            String[] titleArray = res.getStringArray(titles);
                            String[] descriptionArray = res.getStringArray(descriptions);
                            String[] typeArray = res.getStringArray(trackTypes);

                            // The builder starts from the old playlist's items, position, current
                            // index and mode, so addTracks is applied on top of the existing
                            // playback state.
                            expander.items = oldPl.items;
                            expander.position = oldPl.position;
                            expander.currentIndex = oldPl.getCurrentIndex();
                            expander.mode = oldPl.mode;
                            playlist = expander.addTracks(fileArray, titleArray, descriptionArray, typeArray).build();
                        }
                    }
                }
                // onStartCommand can call cancel on this same builder while addTracks or build is
                // running.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, pid);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told about the new playlist before the expanded broadcast
                    // goes out.
                    AudioService.onPlaylistExpanded(playlist);
                    if (playlist != null) {
                        bcastIntent = new Intent();
                        bcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        sharedPlaylist = playlist;
                        bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                    // Saving overwrites the EXPANDED status with SAVING and then SAVED or
                    // ERROR_SAVING, and it sends its own broadcast.
                    if (buildAfterParsing) {
                        savePlaylist(playlist, fileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever the shared playlist currently holds; if it is null, savePlaylist
                // reports ERROR_SAVING.
                final Playlist playlist = sharedPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_LOAD_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel requests are handled here so they take effect while another intent is being handled
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag covers steps that have not started yet, and the loader and expander
                // calls reach work already in progress. super.onStartCommand still queues this
                // intent, and onHandleIntent ignores it.
                cancelled = true;
                if(loader != null) loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if(expander != null) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so getStatus in another component sees the new value as soon as
     * this returns. broadcastError reads the field, so callers set the status before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager", Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; the value persists in preferences after
     * the service stops.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Age is measured from when the load began. For example, a file stamped 3,600,000
                // ms earlier passes the default limit of 86,400,000 ms. A timestamp in the future
                // gives a negative age, which counts as stale unless the limit is zero or less.
                long now = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancelled load sets no status here, which leaves LOADING in place.
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    if(maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // File is too old
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Assigned to loader so that a cancel in onStartCommand can reach the save; onDestroy
        // leaves it alone while the status is SAVING.
        loader = new Playlist.PlaylistFile(playlist);
        if(loader != null) {
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent bcastIntent = new Intent();
                bcastIntent.setAction(Audio540779_PlaylistManager.ACTION_PLAYLIST_SAVED);
                bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                bcastIntent.putExtra(EXTRA_LOAD_FILENAME, fileName);
                broadcastManager.sendBroadcast(bcastIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }


    /**
     * Puts the current status field into the error broadcast, so receivers can tell a cancel from
     * a failure; each null argument is left out.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent bcastIntent = new Intent();
        bcastIntent.setAction(ACTION_ERROR);
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        bcastIntent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) bcastIntent.putExtra(EXTRA_LOAD_FILENAME, fileName);
        if(playlistId != null) bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Allows a playlist built elsewhere to be expanded or saved without loading it first.
     */
    static void setSharedPlaylist(Playlist pl) {
        sharedPlaylist = pl;
    }

}
