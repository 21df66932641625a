/*
 * An IntentService that loads, expands and saves playlists on its worker thread, stores each
 * step's status in private shared preferences and reports results through local broadcasts. LOAD
 * reads a named file, checks its age, passes the result to AudioService and keeps it in the static
 * currentPlaylist. EXPAND builds a new playlist from four string-array resources plus the current
 * playlist's metadata, and can then save it. SAVE writes currentPlaylist to a named file. CANCEL
 * is caught in onStartCommand on the main thread, where it sets flags that the worker checks after
 * each operation, and then stops the service.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio542429_PlaylistManager extends IntentService {

    /**
     * This yields actions such as
     * "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.action.LOAD". Broadcasts use
     * the same base with "broadcast." instead.
     */
    private static final String ACTION_PREFIX = getActionPrefix() + "action.";
    /**
     * Extra keys use a different base from actions: it lacks the numbered segment. Senders and
     * receivers must build keys from this exact prefix.
     */
    private static final String EXTRA_PREFIX = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.";
    /**
     * Preferences file that holds the persisted status under the key "STATUS".
     */
    private static final String PREFERENCES_NAME = "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager";
    /**
     * Static, so it outlives a single service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist. A successful LOAD or EXPAND replaces it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
     * the main thread. broadcastError sends this value, so it must be updated before that call.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set to true only by a CANCEL in onStartCommand. This class never sets it back to false.
     */
    private volatile boolean cancelled;
    /**
     * The file operation and the expansion in progress are kept in fields so the main thread can
     * cancel them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder expander;

    public Audio542429_PlaylistManager() {
        super("Audio542429_PlaylistManager");
    }

    /**
     * A max age of 0 skips the age check in loadPlaylist (it needs a value above 0), so the file
     * loads however old it is.
     */
    static Intent createLoadIntent(Context callerContext, String playlistFileName) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, callerContext, Audio542429_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist, or null when it is stale, missing, unreadable, failed or
     * cancelled. Each outcome except cancellation is recorded through updateStatus.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxPlaylistAgeMillisecs) {
        Playlist playlist = null;

        // A new PlaylistFile for each load, stored in the field so that onStartCommand and
        // onDestroy can mark it cancelled while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before load, so the age is measured from when the attempt
                // started.
                long timestampOfLoadAttempt = System.currentTimeMillis();
                playlistFile.load(this, playlistFileName);

                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // Example: with a max age of 86,400,000 ms and a file stamped 90,000,000 ms
                    // before the attempt, the age exceeds the limit and the result is STALE with a
                    // null playlist. A negative age, meaning a stamp in the future, is also STALE.
                    long playlistAgeMillisecs = (timestampOfLoadAttempt - playlistFile.timestamp);
                    if (maxPlaylistAgeMillisecs > 0L && (playlistAgeMillisecs < 0L || playlistAgeMillisecs > maxPlaylistAgeMillisecs)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here, before onHandleIntent checks for
                        // cancellation.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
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
     * Gets the current playlist status from the SharedPreferences portion of Android persistent storage.
     * @return a {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(ContextWrapper callerContext) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = callerContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Public so receivers can build the broadcast actions: ACTION_PREFIX adds "action." to this
     * base, and broadcasts add "broadcast.".
     */
    public static String getActionPrefix() {
        return "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.";
    }

    /**
     * Lets other components choose the playlist that a later SAVE or EXPAND works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFileName) {
        // A null playlist, or a null or empty name, records ERROR_SAVING and sends an error
        // broadcast whose file name may be null. Nothing is written in that case.
        if (playlist == null || playlistFileName == null || "".equals(playlistFileName) ) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        } else {
            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    // On success the status becomes SAVED and PLAYLIST_SAVED is sent. An
                    // IOException records ERROR_SAVING and sends an error broadcast instead.
                    playlistFile.save(this, playlistFileName);
                    updateStatus(PlaylistStatus.SAVED);

                    // Notify activities that the playlist has been saved.
                    Intent bcastIntent = new Intent();
                    bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    bcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
                    broadcastManager.sendBroadcast(bcastIntent);


                } catch (IOException e) {
                    e.printStackTrace();
                    updateStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(playlistFileName, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so readStatus in other components sees the new value as soon as
     * this returns. The field is set first, because broadcastError reads it.
     */
    private void updateStatus(PlaylistStatus newStatus) {
        status = newStatus;

        // Store the status in shared preferences, so the main Activity can display it.
        SharedPreferences sharedPref = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Notify the calling activities of any error status change via a broadcast.
     * @param playlistFileName playlist file name
      * @param playlistId unique playlist ID
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent bcastIntent = new Intent();

        bcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());

        if (playlistFileName != null)

            bcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
        if (playlistId != null)
            bcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);

        broadcastManager.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, not the field, so they report the last stored
     * value. This class does not clear that value when the service stops.
     */
    static boolean isExpanding(ContextWrapper callerContext) {
        return (readStatus(callerContext) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper callerContext) {
        PlaylistStatus status = readStatus(callerContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper callerContext) {
        PlaylistStatus status = readStatus(callerContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, which runs before any intent is handled. Every broadcast in this
        // class depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any running file operation unless saving, and any running expansion.
        if (status != PlaylistStatus.SAVING) {
            // While the status is SAVING, the file operation is left to run. Otherwise a
            // PlaylistFile that is loading or saving is marked CANCELLED by setting its state
            // directly. A pending or running expansion is cancelled in every case.
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving()))
                playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
    }

    /**
     * Handles the LOAD, EXPAND, SAVE and CANCEL actions on the worker thread.
     *
     * @param intent the {@link Intent} that was passed to @startService().
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                updateStatus(PlaylistStatus.LOADING);

                String playlistFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // The 24-hour default applies only when the extra is absent. Zero or
                // a negative value disables the age check.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty name records ERROR_LOADING, sends an error broadcast and
                // returns without touching the file.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFileName, null);
                    return;
                }

                Playlist playlist = loadPlaylist(playlistFileName, maxAgeMillisecs);
                // Cancellation has three possible sources, including an expander left over from an
                // earlier EXPAND on this instance. It is checked after loading, so it wins even
                // over a playlist that loaded and was already passed to AudioService.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (expander != null && expander.isCancelled())
                ) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFileName, null);
                } else {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Notify the calling activity that the playlist has been loaded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist changes only on a successful, uncancelled load.
                            currentPlaylist = playlist;
                            bcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
                            bcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(bcastIntent);

                        }
                    } else {
                      // Notify the calling activity that the playlist has not been loaded.
                        Intent bcastIntent = new Intent();
                        bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status sent here was set by loadPlaylist, normally STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        bcastIntent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                        bcastIntent.putExtra(EXTRA_PREFIX + "FILENAME", playlistFileName);
                        broadcastManager.sendBroadcast(bcastIntent);
                    }
                }
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static playlist is copied to a local, so a setCurrentPlaylist call during
                // expansion does not change which playlist is expanded.
                Playlist expandablePlaylist = currentPlaylist;
                if (expandablePlaylist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = expandablePlaylist.id;

                    // Each ID defaults to 0 when absent. getStringArray throws
                    // Resources.NotFoundException for an ID that does not exist, and nothing here
                    // catches it, so callers must supply all four IDs.
                    final int filesSymbolicResourceId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                    final int titlesSymbolicResourceId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                    final int descriptionsSymbolicResourceId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesSymbolicResourceId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                    String expandedFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                    // An empty name or a missing flag disables saving. A null name still passes
                    // this test, and savePlaylist then records ERROR_SAVING.
                    boolean shouldSave = (!"".equals(expandedFileName) && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

                    Playlist expandedPlaylist = null;

                    // Checked once, before building. A cancel that arrives later is seen through
                    // the expander's own state.
                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandablePlaylist.id);
                        return;
                    } else if (expandablePlaylist != null) {
                        Resources res = this.getResources();
                        if (res != null) {
                            final String[] expandedFiles;
                            final String[] expandedTitles;
                            final String[] expandedDescriptions;
                            final String[] expandedTrackTypes;

                            // The new builder keeps the source playlist's id and name, copies its
                            // description, author, category and language, and takes its tracks
                            // from the four arrays.
                            expander = new Playlist.PlaylistBuilder(expandablePlaylist.id, expandablePlaylist.name);
                            if (expander != null) {

                                expandedFiles = res.getStringArray(filesSymbolicResourceId);
                                expandedTitles = res.getStringArray(titlesSymbolicResourceId);
                                expandedDescriptions = res.getStringArray(descriptionsSymbolicResourceId);
                                expandedTrackTypes = res.getStringArray(trackTypesSymbolicResourceId);

                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = expandablePlaylist.description;
                                builder.author = expandablePlaylist.author;
                                builder.category = expandablePlaylist.category;
                                builder.language = expandablePlaylist.language;
                                expandedPlaylist = builder.addTracks(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
                            }
                        }
                    }

                    // A cancelled expander takes precedence over a playlist that was fully built.
                    if (expander != null && expander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {

                        // The status becomes EXPANDED and AudioService is notified before
                        // currentPlaylist is replaced and the broadcast is sent.
                        updateStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            // Notify the calling activity that the playlist has been expanded.
                            Intent bcastIntent = new Intent();
                            bcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = expandedPlaylist;
                            bcastIntent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(bcastIntent);
                        }

                        // The save runs on the worker thread within this same intent, so the
                        // status then moves on to SAVING and ends as SAVED or ERROR_SAVING.
                        if (shouldSave) {
                            // Save the (expanded) playlist under the indicated file name.
                            savePlaylist(expandedPlaylist, expandedFileName);
                        }
                    } else { // (expandedPlaylist == null)
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                updateStatus(PlaylistStatus.SAVING);

                // If no playlist is current, savePlaylist records ERROR_SAVING.
                Playlist playlistToBeSaved = currentPlaylist;
                String playlistFileName = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");

                savePlaylist(playlistToBeSaved, playlistFileName);
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // Handled in onStartCommand().
            }
        }
    }

    /**
     * Override onStartCommand() to process an ACTION_CANCEL action: sets the
     * {@code cancelled} flag, cancels any running {@link Playlist.PlaylistFile} or
     * {@link Playlist.PlaylistBuilder} operation and stops the service.
     * @param intent {@link Intent} passed by the caller.
     * @param flags extra flags passed by the caller.
     * @param startId start ID of this request.
     * @return the result of the superclass implementation.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued. That lets a cancel take effect
        // while the worker is still busy with an earlier intent.
        if (intent != null) {
            if ((ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {

                cancelled = true;

                // Cancel any running file or expansion operation.
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stop the service
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued by the superclass, so it also reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
