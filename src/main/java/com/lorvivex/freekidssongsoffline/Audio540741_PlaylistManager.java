/*
 * Loads, expands and saves a playlist on the IntentService worker thread. Each phase is recorded
 * as a PlaylistStatus, both in the volatile status field and in SharedPreferences, so other
 * components can poll it through readStatus and the isX helpers without binding. onHandleIntent
 * dispatches by action: LOAD runs loadPlaylist, EXPAND builds a new playlist from string-array
 * resources on top of the static currentPlaylist, and SAVE writes currentPlaylist through
 * savePlaylist, with outcomes sent as local broadcasts. Cancel is handled in onStartCommand on the
 * main thread, which sets cancelled and cancels whatever fileStore or expander the worker is
 * using.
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

public class Audio540741_PlaylistManager extends IntentService {

	/**
	 * Used both as the SharedPreferences file name and as the prefix of every action string;
	 * getPrefix returns it with a trailing dot.
	 */
	private static final String prefsName =
			"com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager";

	// Prefix shared by all intent extras
	private static final String extraPrefix =
			"com.lorvivex.freekidssongsoffline.PlaylistManager";

	// Actions for incoming intents
	private static final String ACTION_LOAD =
			prefsName + ".action.LOAD";
	private static final String ACTION_SAVE =
			prefsName + ".action.SAVE";
	private static final String ACTION_EXPAND =
			prefsName + ".action.EXPAND";
	private static final String ACTION_CANCEL =
			prefsName + ".action.CANCEL";

	// Actions for outgoing broadcasts
	private static final String BROADCAST_ERROR =
			prefsName + ".broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			prefsName + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			prefsName + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			prefsName + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			prefsName + ".broadcast.PLAYLIST_EXPANDED";

	// Extras for incoming intents
	private static final String EXTRA_FILENAME =
			extraPrefix + ".extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			extraPrefix + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			extraPrefix + ".extra.FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			extraPrefix + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			extraPrefix + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			extraPrefix + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			extraPrefix + ".extra.SAVE_AFTER_EXPANDING";

	// Extras for outgoing broadcasts
	private static final String EXTRA_STATUS =
			extraPrefix + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID =
			extraPrefix + ".extra.PLAYLIST_ID";

	/**
	 * Key under which setStatus stores the status name and readStatus reads it back.
	 */
	private static final String SETTING_STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Starts at UNKNOWN for each instance; broadcastError and the NOT_LOADED broadcast read it, so
	 * setStatus must run before they are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// volatile: also touched from onStartCommand() and onDestroy()
	private volatile Playlist.PlaylistFile fileStore;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives any one service instance; set by a successful LOAD or EXPAND or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;


	public Audio540741_PlaylistManager() {
		super("Audio540741_PlaylistManager");
	}


	/**
	 * Sends a max age of 0, which turns off the staleness check in loadPlaylist because that test
	 * requires a positive limit; a LOAD intent without the extra gets one day instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio540741_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}


	/**
	 * Returns null on cancel, read failure, staleness, missing file or I/O error. A cancel
	 * leaves the status at LOADING, a failure sets ERROR_LOADING. fileStore is assigned before
	 * load() so a cancel can reach it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		PlaylistStatus newStatus;

		fileStore = new Playlist.PlaylistFile();
		if (fileStore != null) {
			try {
				// Time is taken before reading, so the time spent in load() does not count toward
				// the file's age.
				long currTime = System.currentTimeMillis();
				fileStore.load(this, filename);

				if (fileStore.isCancelled() || fileStore.hasFailed()) {
					// reading was cancelled or did not succeed
					if (fileStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// the playlist file may be too old - it's time to check
				// that out now...
				long fileAge = currTime - fileStore.timestamp;
				// Age is measured against timestamp. With max 86400000 and a file written 25 h
				// ago, age = 90000000 > max, so the file is STALE. A negative age means a
				// timestamp in the future and is also STALE.
				if (maxAgeMilliseconds > 0 && (fileAge < 0 || fileAge > maxAgeMilliseconds))
				{
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				playlist = fileStore.toPlaylist(this);
				newStatus = PlaylistStatus.FRESH;
				setStatus(newStatus);
				// AudioService hears of the playlist before onHandleIntent makes it current and
				// broadcasts it.
				AudioService.onPlaylistLoaded(playlist);
			}
			catch (FileNotFoundException ex) {
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get NOT_FOUND rather than ERROR_LOADING.
				newStatus = PlaylistStatus.NOT_FOUND;
				setStatus(newStatus);
			}
			catch (IOException ex) {
				ex.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(newStatus);
			}
		}

		return playlist;
	}


	/**
	 * Works from any context, with or without the service running; gives UNKNOWN when nothing has
	 * been stored yet. valueOf throws if the stored text is not an enum name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(
				prefsName, Context.MODE_PRIVATE);

		if (settings != null && settings.contains(SETTING_STATUS)) {
			result = PlaylistStatus.valueOf(settings.getString(SETTING_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}


	public static String getPrefix() {
		return prefsName + ".";
	}


	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}


	/**
	 * A null or empty filename, or no playlist, goes straight to ERROR_SAVING and an error
	 * broadcast; otherwise the status moves SAVING to SAVED with a PLAYLIST_SAVED broadcast, or to
	 * ERROR_SAVING on IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)){
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onStartCommand can reach the save; onDestroy leaves it
			// alone while status is SAVING.
			fileStore = new Playlist.PlaylistFile(playlist);

			if (fileStore != null) {
				try {
					fileStore.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(intent);
				}
				catch (IOException ex) {
					ex.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}


	/**
	 * commit() writes synchronously, so once this returns readStatus in another component sees the
	 * new value; blocking is acceptable on the worker thread.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences settings = this.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();

			if (editor != null) {
				editor.putString(SETTING_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}


	/**
	 * Carries the current status as EXTRA_STATUS, which is why every caller sets the status first.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}


	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}


	/**
	 * EXPANDING counts as loading here and as saving in isSaving, while isExpanding matches only
	 * EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}


	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus s = readStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}


	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}


	/**
	 * Marks an in-flight load or save as CANCELLED unless the status is SAVING, so a save in
	 * progress is not cut off; a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && fileStore != null &&
				(fileStore.isLoading() || fileStore.isSaving()))
		{
			fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}

		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the filename is checked, so pollers see LOADING even when the request
				// fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; an explicit 0 disables the age
				// check.
				final long maxAgeMilliseconds =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);

					// Must come before the null test, because a cancelled load also returns null;
					// this order reports CANCELLED_LOADING instead of NOT_LOADED.
					if (cancelled || (fileStore != null && fileStore.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// loading was cancelled during processing
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// The status extra tells receivers why loading failed, for example STALE,
						// NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} else if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Assigned before sending, so a receiver calling getCurrentPlaylist gets
						// the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist currPlaylist = currentPlaylist;
				Playlist newPlaylist = null;
				String playlistID = null;

				if (currPlaylist != null) {
					playlistID = currPlaylist.id;
					// These extras default to 0, which is not a valid resource ID, so callers must
					// supply all four arrays.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving, but a null one with the flag set gives
					// true; savePlaylist then rejects it with ERROR_SAVING and an error broadcast.
					Boolean doSave = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currPlaylist.id);
						return;
					} else {
						if (currPlaylist != null) {
							Resources res = getResources();

							if (res != null) {
								// The new builder copies id and name from the current playlist;
								// author, info, description and artwork are copied next, and the
								// resource arrays add the tracks.
								expander = new Playlist.PlaylistBuilder(
										currPlaylist.id, currPlaylist.name);

								if (expander != null) {
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descResId);
									String[] trackTypes = res.getStringArray(typesResId);
									expander.author = currPlaylist.author;
									expander.info = currPlaylist.info;
									expander.description = currPlaylist.description;
									expander.artwork = currPlaylist.artwork;
									newPlaylist =
										expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Checked after build because a cancel from onStartCommand can arrive while
					// addTracks is running.
					if (expander != null && expander.isCancelled()) {
						// playlist expansion was cancelled during processing
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);

						// Make the expanded playlist the current one and announce it.
						if (newPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// Runs after the EXPANDED broadcast, so the persisted status then moves on
						// to SAVING and SAVED or ERROR_SAVING.
						if (doSave) { savePlaylist(newPlaylist, filename); }
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					// No current playlist to expand, so the error carries neither a filename nor a
					// playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again, or ERROR_SAVING if currentPlaylist is null or
				// the filename is empty.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing to do here: onStartCommand() already handled the cancel
			}
		}
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the worker's
	 * fileStore and expander while it is busy. The CANCEL intent is still passed to super and
	 * later reaches onHandleIntent, where it does nothing; stopSelf() ends the service, which runs
	 * onDestroy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (fileStore != null) {
					fileStore.state = Playlist.PlaylistFile.FileState.CANCELLED;
				}

				if (expander != null) {
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
