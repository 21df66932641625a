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
 * A background {@link IntentService} that loads, expands and saves audio playlists on its
 * own worker thread, so the application UI stays responsive. Operations can be cancelled
 * with {@link #ACTION_CANCEL}, which cancels any load or expansion in progress and stops
 * the service.
 */
public class Audio542415_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.lorvivex.freekidssongsoffline.Audio542415";
    private static final String SERVICE_NAME = "PlaylistManager";
    /**
     * Status is stored in the preferences file of this name. The static readers (isExpanding and
     * the others) use the same name, so renaming it makes them report UNKNOWN.
     */
    private static final String PREFERENCES_NAME = PACKAGE_NAME + "." + SERVICE_NAME;

    /**
     * Configuration constants
     */
    private static final long DEFAULT_MAX_AGE = (1000 * 60 * 60 * 24); // 1 day

    /**
     * Extra data keys
     */
    public static final String EXTRA_MAX_AGE = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS";

    public static final String EXTRA_FILES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Communication constants.
     */
    // IntentService requests / actions; used as values in the 'action' Intent field.
    private static final String ACTION_LOAD = PACKAGE_NAME + "." + SERVICE_NAME + ".action.LOAD";
    public static final String ACTION_CANCEL = PACKAGE_NAME + "." + SERVICE_NAME + ".action.CANCEL";
    public static final String ACTION_EXPAND = PACKAGE_NAME + "." + SERVICE_NAME + ".action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + "." + SERVICE_NAME + ".action.SAVE";

    // Broadcast messages / actions; used as values in the 'action' Intent field.
    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = PACKAGE_NAME + "." + SERVICE_NAME + ".broadcast.ERROR";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    /**
     * This is static so getCurrentPlaylist and setCurrentPlaylist work without a service instance.
     * The value outlives the service being stopped.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Creates a Playlist Manager.
     */
    public Audio542415_PlaylistManager() {
        super(Audio542415_PlaylistManager.class.getSimpleName());
    }

    /**
     * Creates an Intent for loading the playlist whose filename and location is
     * specified by fileName. This intent can then be handed to startService.
     *
     * @param context  The context in which the service will run, probably the calling
     *                 Activity.
     * @param fileName The filename of the playlist to load.
     * @return         {@link Intent} to pass to {@link Context#startService(android.content.Intent)}.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio542415_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the staleness check, so loads started through this method never
        // report STALE.
        intent.putExtra(EXTRA_MAX_AGE, 0L);

        return intent;
    }

    /**
     * Loads the playlist in the file fileName.
     *
     * If maxAgeInMillis is positive, the playlist is considered stale if its saved time
     * lies more than maxAgeInMillis in the past, or lies in the future.
     *
     * @param fileName          The name of the file that contains the playlist.
     * @param maxAgeInMillis    The maximum age of the playlist file, in milliseconds.
     *                          If 0 or negative, the age of the playlist is not
     *                          considered.
     * @return                  The playlist object if the playlist data file was
     *                          successfully loaded and not stale, otherwise null.
     *                          The playlist status reflects the reason the load
     *                          failed.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeInMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the load, so a slow read does not add to the playlist's
                // age.
                long whenStarted = System.currentTimeMillis();
                loader.load(this, fileName);
                // A cancel leaves the status LOADING, and onHandleIntent then reports it. A
                // failure is ERROR_LOADING, which onHandleIntent broadcasts with NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed; no data available.
                    if (loader.hasFailed()) {
                        updateStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: saved two hours before the load started gives an age of 7,200,000. With
                // a max age of 86,400,000 that is fresh. A negative age means the saved time is in
                // the future, which counts as stale.
                long age = whenStarted - loader.timestamp;
                if (maxAgeInMillis > 0 && (age < 0 || age > maxAgeInMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null; // Data is stale.
                }
                // The playlist was loaded successfully.
                playlist = loader.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                // AudioService is told before onHandleIntent sets currentPlaylist and sends the
                // LOADED broadcast.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                updateStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status of the most recent operation from the shared preferences.
     *
     * @param ownerPreferences The context whose preferences hold the status.
     * @return                 The status.
     */
    static PlaylistStatus readStatus(ContextWrapper ownerPreferences) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = ownerPreferences.getSharedPreferences(PREFERENCES_NAME,
                                                                              Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. valueOf throws IllegalArgumentException for a stored name
        // that matches no PlaylistStatus constant, so renaming a constant breaks reading older
        // stored values.
        if (preferences != null && preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString("STATUS",
                                                                  PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    /**
     * Sets the playlist handled by this service.
     *
     * @param playlist The new current playlist.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio542415_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves playlist's current state in a file so it can be loaded during a future
     * application run.
     *
     * @param playlist The playlist to save.
     * @param fileName The filename to save it in.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty file name, or no playlist, gives ERROR_SAVING and an error broadcast
        // without writing anything. A null name is left out of the broadcast.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING must be set before the write so that onDestroy does not mark the file object
        // cancelled mid-save.
        updateStatus(PlaylistStatus.SAVING);
        // The save reuses the loader field, so ACTION_CANCEL, which ignores the status, still
        // marks a running save as cancelled.
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) return;
        try {
            loader.save(this, fileName);
            updateStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, fileName);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Sets the status and saves it to the preferences.
     *
     * @param status The new status.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences == null) return;
        SharedPreferences.Editor editor = preferences.edit();
        if (editor == null) return;
        editor.putString("STATUS", status.name());
        // commit() writes synchronously, so the status is stored before any broadcast that
        // follows. Receivers calling readStatus therefore see it.
        editor.commit();
    }

    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra reports the last value set, so callers must call updateStatus before
        // this method.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Used to get the playlist that's currently loaded in this application's Service.
     *
     * @return The current playlist.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Get the name prefix of this service, ending with a dot.
     *
     * @return The name prefix.
     */
    public static String getPreferencesName() {
        // The trailing dot lets callers append a key directly.
        return PREFERENCES_NAME + ".";
    }

    /**
     * Checks the Playlist Manager's status to determine if an expansion is in
     * progress.
     *
     * @return True if an expansion is in progress.
     */
    static boolean isExpanding(ContextWrapper preferencesOwner) {
        PlaylistStatus status = readStatus(preferencesOwner);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Checks the Playlist Manager's status to determine if a load or expansion is in
     * progress.
     *
     * @return True if a load or expansion is in progress.
     */
    static boolean isLoadingOrExpanding(ContextWrapper preferencesOwner) {
        PlaylistStatus status = readStatus(preferencesOwner);
        if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Checks the Playlist Manager's status to determine if a save or expand is in
     * progress.
     *
     * @param preferencesOwner The context whose preferences to check.
     * @return                 True if a save or expand is in progress.
     */
    static boolean isSavingOrExpanding(ContextWrapper preferencesOwner) {
        PlaylistStatus status = readStatus(preferencesOwner);
        if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
            return true;
        }

        return false;
    }

    /**
     * Overrides IntentService.onCreate. Gets the {@link LocalBroadcastManager} used to
     * send this service's broadcasts within the application.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        // This is created before any intent is handled. Broadcasts reach only receivers inside
        // this application.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the intent service is being stopped. Cancels a load or expansion
     * that is still running, unless a save is in progress.
     */
    @Override
    public void onDestroy() {
        // A running save is left alone when the service stops. A load is marked cancelled, and an
        // expansion is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isLoading() || loader.isSaving())) {
                loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * The IntentService calls this method from the default worker thread with the
     * intent that started the service. Valid Intents for this Service are:
     * <ul><li>ACTION_LOAD -- loads a playlist from a file.
     * <li>ACTION_EXPAND -- expands the current playlist with tracks from the resource
     * arrays given in the intent. If EXTRA_SAVE_AFTER_EXPANDING is set, the playlist is
     * saved afterwards to the file given by EXTRA_FILENAME.
     * <li>ACTION_SAVE -- saves the current playlist to the file given by
     * {@link #EXTRA_FILENAME}.
     * <li>ACTION_CANCEL -- handled in {@link #onStartCommand}.</ul>The Intent Service
     * broadcasts these events:
     * <ul><li>BROADCAST_PLAYLIST_LOADED -- broadcast when a playlist has been loaded.
     * <li>BROADCAST_PLAYLIST_NOT_LOADED -- broadcast when a load has failed.
     * <li>BROADCAST_PLAYLIST_EXPANDED -- broadcast when the playlist has been expanded.
     * <li>BROADCAST_PLAYLIST_SAVED -- broadcast when the playlist has been saved to a
     * file.
     * <li>BROADCAST_ERROR -- broadcast when an operation failed or was cancelled.</ul>
     *
     * @param intent The value passed to
     *               {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the status unchanged.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            updateStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A missing extra falls back to one day. createLoadIntent always sends 0.
            final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
            if (filename == null || "".equals(filename)) {
                updateStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            // The next line will block until it returns.
            Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
            // ACTION_CANCEL can arrive on the main thread while the load runs. It takes
            // precedence: the result is dropped and currentPlaylist keeps its previous value.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                (expander != null && expander.isCancelled())) {
                updateStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (loadedPlaylist == null) {
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            } else {
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load. A failed load keeps the
                    // previous playlist.
                    currentPlaylist = loadedPlaylist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            updateStatus(PlaylistStatus.EXPANDING);
            Playlist expandedPlaylist = null;
            // The expansion works on the playlist current at this moment. A later change to
            // currentPlaylist does not affect it.
            Playlist playlist = currentPlaylist;
            String playlistId;
            if (playlist == null) {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else {
                playlistId = playlist.id;
            }
            // All four resource ids are required. A missing extra gives 0, and getStringArray(0)
            // then throws Resources.NotFoundException, which is not caught here.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // A null file name passes this test, because "".equals(null) is false. savePlaylist
            // then reports ERROR_SAVING.
            boolean saveAfterExpanding =
                    !"".equals(filename) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            if (cancelled) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = this.getResources();
                if (resources != null) {
                    // The builder takes id, title, description, language, category and version
                    // from the current playlist.
                    expander = new Playlist.PlaylistBuilder(playlist.id,
                            playlist.name);
                    if (expander != null) {
                        String[] audioFiles = resources.getStringArray(filesResId);
                        String[] trackTitles = resources.getStringArray(titlesResId);
                        String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expander.category = playlist.category;
                        expander.version = playlist.version;

                        // Build the expanded playlist from the resource arrays.
                        expandedPlaylist = expander.addTracks(audioFiles, trackTitles, trackDescriptions,
                                       trackTypes).build();
                    }
                }
            }
            // This is checked after build() because a cancel from the main thread can land while
            // addTracks runs. The result is then dropped and currentPlaylist stays unchanged.
            if (expander != null && expander.isCancelled()) {
                updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (expandedPlaylist != null) {
                updateStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the expanded playlist. currentPlaylist becomes it only
                // below.
                AudioService.onPlaylistExpanded(expandedPlaylist);
                if (expandedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = expandedPlaylist;
                    broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(broadcast);
                }
                // The save runs after the EXPANDED broadcast, so receivers get EXPANDED before
                // SAVED or ERROR. The status ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                updateStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again, or ERROR_SAVING when the playlist or file name is
            // missing.
            updateStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // This saves whatever playlist is current when the intent is handled. A null playlist
            // gives ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    /**
     * Handles ACTION_CANCEL as soon as it arrives: marks the service as cancelled,
     * cancels the current load or expansion and stops the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // onHandleIntent handles intents one at a time, so a cancel queued there would
                // only run after the work it should stop. It is handled here as soon as it arrives
                // instead.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id stops the service even if other intents are still
                // queued, so those queued intents are not handled.
                stopSelf();
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
