/*
 * An IntentService that loads, expands and saves one playlist on its worker thread and announces
 * each result as a local broadcast. Each stage is recorded as a PlaylistStatus in a field and also
 * in private SharedPreferences, so the static helpers can report progress to other components.
 * LOAD reads a file and checks its age, and on success stores the result in the static
 * currentPlaylist. EXPAND rebuilds that playlist from four string-array resources and may save it,
 * and SAVE writes it to a file. CANCEL is caught on the main thread in onStartCommand, which flags
 * the in-flight file or builder for the worker to notice.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540789_PlaylistManager extends IntentService {
    /**
     * Added to every broadcast, so receivers must match both the action and this default category.
     */
    private static final String BCAST_CATEGORY = Intent.CATEGORY_DEFAULT;
    private static final String BCAST_ACTION_ERROR = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.broadcast.ERROR";
    private static final String BCAST_ACTION_PLAYLIST_LOADED = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_ACTION_PLAYLIST_NOT_LOADED = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BCAST_ACTION_PLAYLIST_EXPANDED = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BCAST_ACTION_PLAYLIST_SAVED = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * The status lives in this preferences file rather than only in the instance, so static
     * helpers can read it from any ContextWrapper after the service has gone.
     */
    private static final String PREFS_NAME = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager";
    private static final String ACTION_PREFIX = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.";
    /**
     * Holds the enum's name(), which getStatus turns back into a constant with valueOf.
     */
    static final String PREF_STATUS = "STATUS";

    /**
     * CANCEL is acted on in onStartCommand; LOAD, EXPAND and SAVE run in onHandleIntent.
     */
    private static final String ACTION_CANCEL = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.action.CANCEL";
    private static final String ACTION_LOAD = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.lorvivex.freekidssongsoffline.Audio540789.PlaylistManager.action.SAVE";


    public static final String EXTRA_FILENAME = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_PLAYLIST_ID = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When this extra is absent, onHandleIntent uses one day; buildLoadIntent puts 0, which turns
     * the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * Static so it outlives each service instance: LOAD and EXPAND replace it, SAVE writes it, and
     * other classes reach it through the accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * In-memory copy of the last status; the broadcasts report this value rather than reading
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL intent and never set back to false here, so it also stops intents that
     * this instance handles later.
     */
    private volatile boolean cancelled = false;

    public Audio540789_PlaylistManager() {
        super(Audio540789_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads the committed preference, so it reflects the last status written by any instance, not
     * just a running one.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when no status has ever been committed; otherwise the stored string comes
     * from setStatus's name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * commit writes synchronously, so a getStatus call made after this returns already sees the
     * new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns the prefix of every action and broadcast of this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Plain static accessors for the playlist shared with other classes.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * With max age 0, loadPlaylist accepts any timestamp: a file saved a week ago still loads as
     * FRESH.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio540789_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only when the file loaded without cancel or failure and is within
     * maxAgeMillis. Otherwise it returns null: with STALE, NOT_FOUND or ERROR_LOADING, or with the
     * caller's LOADING left in place after a cancelled load.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // now is taken before the read, so time spent loading is not counted in the age.
                final long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    final long age = now - playlistFile.timestamp;
                    // Example with the default one day (86,400,000 ms): a timestamp 90,000,000 ms
                    // old gives age > max and STALE. A negative age, meaning a timestamp in the
                    // future, is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the LOADED broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }


        return playlist;
    }

    /**
     * A null playlist or a null or empty filename skips the write and falls through to
     * ERROR_SAVING plus an error broadcast. A successful save returns early after the SAVED
     * broadcast, and an IOException also reaches the error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);

            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(BCAST_CATEGORY);
                broadcastIntent.putExtra(Audio540789_PlaylistManager.EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Receivers learn what went wrong from the status field, which each caller sets just before
     * this call; the filename and playlist id extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BCAST_ACTION_ERROR);
        broadcastIntent.addCategory(BCAST_CATEGORY);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcasting method depends on this; onCreate runs before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the extra is missing, not when it is 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename != null && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Any of the three cancel signals wins, so a playlist that finished loading is
                    // still discarded as CANCELLED_LOADING.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (loadedPlaylist != null) {
                        if (loadedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(BCAST_CATEGORY);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // get the new playlist.
                            currentPlaylist = loadedPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Carries whatever status loadPlaylist left, for example STALE for an old
                        // file or NOT_FOUND for a missing one.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(BCAST_CATEGORY);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Local snapshot, so the whole expansion uses one playlist even if
                // setCurrentPlaylist is called meanwhile.
                final Playlist currentPlaylist = Audio540789_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String playlistId = currentPlaylist.id;
                    // Callers must supply all four resource ids; each one is read with
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving; a null filename passes this test, but
                    // savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Seeded with the current id and name, and the fields below copy
                            // folder, owner and source, so the expanded playlist keeps the same
                            // identity.
                            playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] files = res.getStringArray(filesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                playlistExpander.folder = currentPlaylist.folder;
                                playlistExpander.owner = currentPlaylist.owner;
                                playlistExpander.name = currentPlaylist.name;
                                playlistExpander.source = currentPlaylist.source;

                                // The four arrays go to addTracks in the order files, titles,
                                // descriptions, track types.
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Catches a cancel delivered through onStartCommand while addTracks or build
                    // was running.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before currentPlaylist is replaced and the
                        // EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BCAST_ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(BCAST_CATEGORY);
                            Audio540789_PlaylistManager.currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving follows the EXPANDED broadcast, so receivers see EXPANDED first
                        // and then SAVED or an error.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Without a loaded playlist there is nothing to expand, so no playlist id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves the static playlist; if nothing has been loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null)
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A load in progress is cancelled, but while the status is SAVING the file is left alone
        // so its write can finish.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
            playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;

        // Stops a builder that is still pending or running when the service is torn down.
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();

        super.onDestroy();
    }

}
