/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string. Each step records a PlaylistStatus in the
 * instance field and in a private SharedPreferences file, so the static helpers such as getStatus
 * and isLoading can read progress from any context without a service reference. Results go out as
 * local broadcasts carrying filename, playlist id or status extras. A successful load or expand
 * replaces the static currentPlaylist that other classes read. A CANCEL intent is caught in
 * onStartCommand on the main thread, where it flags the running reader or builder so the worker
 * drops its result.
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

public class Audio540737_PlaylistManager extends IntentService {
    /**
     * Exposed only through getPrefix. The action strings in this class begin with the same text,
     * but the extra keys use a shorter prefix without the Audio540737 segment, so they cannot be
     * built from it.
     */
    private static final String PREFIX = "com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.";

    /**
     * Written by setStatus on the worker thread and read by onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so it outlives each service instance and holds the last playlist that was loaded or
     * expanded without cancellation.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    /**
     * One field serves both loading and saving. It is volatile because onStartCommand and
     * onDestroy set its state to CANCELLED from the main thread while the worker is using it.
     */
    private volatile Playlist.PlaylistFile reader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent. Once true, a later LOAD on this instance reports
     * CANCELLED_LOADING and a later EXPAND reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;

    ///
    /// Static methods
    ///


    public static String getPrefix(){ return PREFIX; }

    /**
     * A max age of 0 turns off the age check in loadPlaylist, because maxAgeMillis <= 0 accepts
     * any timestamp. A LOAD intent built without this extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.LOAD", null, context, Audio540737_PlaylistManager.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. Stored values come only from setStatus via
     * name(), so valueOf maps them back to the same constant.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }

    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    static boolean isExpanding(ContextWrapper context) {
        boolean expanding = false;
        PlaylistStatus status = getStatus(context);
        // Only EXPANDING counts here; LOADING alone returns false.
        if ((status == PlaylistStatus.EXPANDING)) {
            expanding = true;
        }
        return expanding;
    }

    static boolean isLoading(ContextWrapper context) {
        boolean loading = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as loading, so a caller asking isLoading during an expand gets
        // true.
        if ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)) {
            loading = true;
        }
        return loading;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        boolean saving = false;
        PlaylistStatus status = getStatus(context);
        // EXPANDING also counts as saving, while a finished SAVED or ERROR_SAVING returns false.
        if ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)) {
            saving = true;
        }
        return saving;
    }

    ///
    /// Constructors
    ///

    public Audio540737_PlaylistManager() {
        super("Audio540737_PlaylistManager");
    }

    ///
    /// Lifecycle hooks
    ///

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every result path in onHandleIntent
        // and broadcastError sends through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still running on the worker. The CANCEL intent itself is still passed to
     * super, queued, and reaches the empty CANCEL branch in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (reader != null) {
                    reader.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the reader is left alone so a save in progress is not marked cancelled on
        // destroy; a load in progress is.
        if (status != PlaylistStatus.SAVING) {
            if (reader != null && (reader.isLoading() || reader.isSaving())) {
                reader.state = Playlist.PlaylistFile.FileState.CANCELLED;
            }
        }
        // The builder is only cancelled if it has not finished, that is, while it is pending or
        // running.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is persisted before the read starts, so isLoading reports true for its
                // whole length.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
                // The default of one day applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                long maxAge = intent.getLongExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips the read entirely and ends in ERROR_LOADING
                // through broadcastError.
                if ((filename != null) && !"".equals(filename)) {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAge);

                    // Any of three cancellation signals (the flag, the reader state or the
                    // builder) overrides the outcome with CANCELLED_LOADING. This replaces
                    // whatever status loadPlaylist set, including FRESH.
                    if (!cancelled && ((reader == null) || !reader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        if (loadedPlaylist != null) {
                            if (loadedPlaylist != null) {
                                Intent responseIntent = new Intent();
                                responseIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on this path, where the load
                                // succeeded and was not cancelled.
                                Audio540737_PlaylistManager.currentPlaylist = loadedPlaylist;
                                responseIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
                                responseIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                                broadcastManager.sendBroadcast(responseIntent);
                            }
                        } else {
                            // The STATUS extra carries the reason loadPlaylist set: NOT_FOUND,
                            // STALE or ERROR_LOADING.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(errorIntent);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND works from currentPlaylist. Without one, it ends in ERROR_EXPANDING with
                // neither filename nor id in the broadcast.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = sourcePlaylist.id;
                    // The four ids name string-array resources that are passed together to
                    // addTracks; each defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
                    // An empty filename turns saving off whatever the extra says. A null filename
                    // does not: with the flag true, null reaches savePlaylist, which reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (!cancelled) {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The builder is stored in the field so a CANCEL handled on the
                                // main thread can reach it through expander.cancel().
                                expander = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if (expander != null) {
                                    String[] filenames = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    // Metadata is copied from the source playlist, while the
                                    // tracks come from the four resource arrays.
                                    expander.description = sourcePlaylist.description;
                                    expander.source = sourcePlaylist.source;
                                    expander.author = sourcePlaylist.author;
                                    expander.genre = sourcePlaylist.genre;
                                    expandedPlaylist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    // The cancellation check comes first, so a cancelled builder reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((expander != null) && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Set a broadcast intent that notifies the client
                            Intent responseIntent = new Intent();
                            responseIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio540737_PlaylistManager.currentPlaylist = expandedPlaylist;
                            responseIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(responseIntent);
                        }
                        // The save runs after the EXPANDED broadcast, and savePlaylist then moves
                        // the status through SAVING to SAVED or ERROR_SAVING. The stored status
                        // therefore ends as the save's result, not EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.SAVE".equals(action)) {
                // Saves currentPlaylist. A null playlist or a null or empty filename ends in
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME"));
            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    /**
     * Returns null on every failure, leaving the reason in status: NOT_FOUND, STALE or
     * ERROR_LOADING. If the reader was cancelled without failing, it returns null and status stays
     * LOADING, which the caller then reports as a cancellation.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist loadedPlaylist = null;
        long now;
        reader = new Playlist.PlaylistFile();
        if (reader != null) {
            try {
                // The age is measured from the moment before reading. For example, a timestamp
                // 1,000 ms before now passes a max age of 86,400,000 but is STALE with a max age
                // of 500. A timestamp in the future gives a negative age, which is also STALE
                // unless maxAgeMillis <= 0.
                now = System.currentTimeMillis();
                reader.load(this, filename);
                if (!reader.isCancelled() && !reader.hasFailed()) {
                    long age = now - reader.timestamp;
                    if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis))) {
                        loadedPlaylist = reader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, before onHandleIntent sends the
                        // PLAYLIST_LOADED broadcast.
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (reader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Wraps the playlist in a new PlaylistFile stored in reader, replacing any load reader. On
     * success it sends PLAYLIST_SAVED with the filename; on a write failure or missing input it
     * sends the error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            reader = new Playlist.PlaylistFile(playlist);
            if (reader != null) {
                try {
                    reader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Set a broadcast intent that notifies the client
                    Intent responseIntent = new Intent();
                    responseIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    responseIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(responseIntent);

                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the stored preference together. commit writes synchronously on the
     * worker thread, so the stored status is in place before the broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * STATUS is read from the field, so each caller sets the status first. The filename and id
     * extras are left out when null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            errorIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
}
