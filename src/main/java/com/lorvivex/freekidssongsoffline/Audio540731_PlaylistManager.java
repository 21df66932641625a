/*
 * Runs playlist work on the IntentService worker thread, one intent at a time: LOAD reads a
 * playlist file and may reject it as stale, EXPAND builds a new playlist from the static
 * currentPlaylist plus four string-array resources, and SAVE writes currentPlaylist to a file.
 * Each step records its PlaylistStatus both in memory and in private shared preferences under
 * "STATUS", so other components can query progress through the static is* methods. Outcomes go out
 * as local broadcasts, with ERROR broadcasts carrying the status just set. CANCEL is intercepted
 * in onStartCommand on the main thread, which raises flags that the worker checks after its long
 * steps.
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
 * Long-running manager for playlist loading, saving, expanding.
 */
public class Audio540731_PlaylistManager extends IntentService {
	/**
	 * Volatile because onStartCommand and onDestroy read it on the main thread while
	 * onHandleIntent writes it on the worker; broadcastError and the not-loaded broadcast copy its
	 * name into their STATUS extra.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Replaced by each load or save; onStartCommand and onDestroy set its state to CANCELLED from
	 * the main thread to stop it.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a CANCEL intent; LOAD checks it after reading and EXPAND checks it before building.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Static, so it outlives a single service instance between intents; LOAD and EXPAND replace it
	 * and SAVE writes it out.
	 */
	private static Playlist currentPlaylist;

	public Audio540731_PlaylistManager() {
		super("Audio540731_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	public static String getActionPrefix() {
		return "com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.";
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the staleness test, because it only applies when
	 * maxAgeMillis > 0; a LOAD intent lacking this extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context,
			String filename) {
		Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.action.LOAD", null,
				context, Audio540731_PlaylistManager.class);
		intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns a playlist only for a completed, fresh read and null otherwise, leaving status
	 * STALE, NOT_FOUND, ERROR_LOADING, or still LOADING when the read was cancelled. The clock is
	 * read before load, so time spent reading does not count toward the age.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		this.loader = new Playlist.PlaylistFile();
		Playlist playlist = null;
		if (this.loader != null) {
			PlaylistStatus failureStatus;
			try {
				long currentTimeMillis = System.currentTimeMillis();
				this.loader.load(this, filename);
				// A cancelled read returns null without changing status, so the status stays
				// LOADING. A failed one is ERROR_LOADING.
				if ((!this.loader.isCancelled()) && (!this.loader.hasFailed())) {
					// Example: with a one-day limit of 86,400,000 ms and a file stamped 90,000,000
					// ms before the read, age exceeds the limit and the result is STALE; a
					// negative age, from a timestamp in the future, is stale too.
					long age = currentTimeMillis - this.loader.timestamp;
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before onHandleIntent stores the playlist as current
					// and sends PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(failureStatus);
		}
		return playlist;
	}

	/**
	 * Reads the stored value rather than the field, so callers that only have a context can query
	 * it; returns UNKNOWN when no status has been written. Enum valueOf throws
	 * IllegalArgumentException if the stored string names no constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null || !prefs.contains("STATUS")) {
			return status;
		}
		return PlaylistStatus.valueOf(prefs.getString(
				"STATUS", PlaylistStatus.UNKNOWN.name()));
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Null playlist, or null or empty filename, ends in ERROR_SAVING with an ERROR broadcast;
	 * otherwise status goes SAVING then SAVED and PLAYLIST_SAVED carries the filename.
	 */
	private void savePlaylist(Playlist playlist,
			String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		this.loader = new Playlist.PlaylistFile(playlist);
		if (this.loader != null) {
			try {
				this.loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
				this.localBroadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}

	private void setStatus(PlaylistStatus playlistStatus) {
		this.status = playlistStatus;
		// commit() writes synchronously on the worker thread, so getStatus in another component
		// sees the new value once this returns.
		SharedPreferences prefs = getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * The STATUS extra comes from the field, so every caller runs setStatus first; the filename
	 * and id extras are left out when null.
	 */
	private void broadcastError(String filename, String id) {
		Intent intent = new Intent();
		intent.setAction("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
		}
		if (id != null) {
			intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", id);
		}
		this.localBroadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Retrieve the current playlist.
	 * @return the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Determine if the playlist is currently in the process
	 * of being expanded.
	 * @param context the context wrapper
	 * @return true if the stored status is EXPANDING
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine if the playlist is currently in the process
	 * of being loaded.
	 * @param context the context wrapper
	 * @return true if the stored status is LOADING or EXPANDING
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Determine if the playlist is currently in the process
	 * of being saved.
	 * @param context the context wrapper
	 * @return true if the stored status is SAVING or EXPANDING
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override // android.app.Service
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled; every broadcast in this class goes through it.
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override // android.app.Service
	public void onDestroy() {
		// The loader is marked cancelled only while it is still loading or saving and status is
		// not SAVING; the expander only while pending or running.
		if (!(this.status == PlaylistStatus.SAVING || this.loader == null)
				&& (this.loader.isLoading() || this.loader.isSaving())) {
			this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		if (!(this.expander == null || (!this.expander.isPending() && !this.expander
				.isRunning()))) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override // android.app.IntentService
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			Intent loadedIntent;
			String action = intent.getAction();
			long maxAge = -1;
			String filename;
			Playlist playlist;
			if ("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent
						.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
				// A LOAD intent without this extra defaults to one day; createLoadIntent passes 0
				// to disable the check.
				maxAge = intent
						.getLongExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
								DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				playlist = loadPlaylist(filename, maxAge);
				
				// Checked after loadPlaylist returns, so a cancel wins over a completed read and
				// yields an ERROR broadcast with CANCELLED_LOADING.
				if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
					    loadedIntent = new Intent();
					    loadedIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.broadcast.PLAYLIST_LOADED");
					    loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    // Stored before the broadcast so receivers calling getCurrentPlaylist see
					    // this playlist.
					    setCurrentPlaylist(playlist);
					    loadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
					    loadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					    localBroadcastManager.sendBroadcast(loadedIntent);
					    return;
					}
					return;
				}
				Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// STATUS is STALE, NOT_FOUND or ERROR_LOADING.
				notLoadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", status.name());
				notLoadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(notLoadedIntent);
				return;
			}
			if ("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist source = currentPlaylist;
				if (source == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The id is kept so error broadcasts can name the source playlist.
				String id = source.id;
				boolean saveAfterExpanding = false;
				playlist = null;
				// Each ID defaults to 0 when its extra is missing, and getStringArray rejects 0
				// with Resources.NotFoundException, so callers supply all four.
				int filesId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				filename = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
				// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
				if (!("".equals(filename)) && intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) == true) {
					saveAfterExpanding = true;
				}
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, source.id);
					return;
				} else {
					if (source != null) {
						/* Get resources. */
						Resources resources = getResources();
						if (resources != null) {
							/* Configure expander. */
							this.expander = new Playlist.PlaylistBuilder(source.id, source.name);
							if (this.expander != null) {
								String[] files = resources.getStringArray(filesId);
								String[] titles = resources.getStringArray(titlesId);
								String[] descriptions = resources.getStringArray(descriptionsId);
								String[] tracktypes = resources.getStringArray(trackTypesId);
								Playlist.PlaylistBuilder expander = this.expander;
								expander.description = source.description;
								expander.category = source.category;
								expander.author = source.author;
								expander.artwork = source.artwork;
								/* Expand playlist. */
								playlist = expander.addTracks(files, titles, descriptions, tracktypes).build();
							}
						}
					}
				}
				/* Handle cancellation and failure. */
				if (this.expander != null && this.expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else {
					if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the expanded playlist. currentPlaylist is replaced by
						// it just below.
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							localBroadcastManager.sendBroadcast(expandedIntent);
						}
						// Saving runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
						return;
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
						return;
					}
				}
				return;
			}
			if ("com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist does the validation; a null currentPlaylist or filename turns this
				// SAVING into ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME"));
				return;
			}
			// CANCEL is handled in onStartCommand.
		}
	}
	
	@Override // android.app.Service
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because onStartCommand runs on the main thread at once, while intents
		// passed to super wait in the worker queue behind the running job. The CANCEL intent is
		// still passed on, and onHandleIntent matches no action for it.
		if (intent != null && "com.lorvivex.freekidssongsoffline.Audio540731.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
