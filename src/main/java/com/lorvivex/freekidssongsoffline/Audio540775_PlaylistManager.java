/*
 * An IntentService that loads a playlist file, expands the last playlist with tracks from
 * string-array resources, and saves a playlist, handling one queued intent at a time on its worker
 * thread. Each step records a PlaylistStatus in a volatile field and in private shared
 * preferences, so other components can poll it through the static getStatus helpers, and reports
 * outcomes as local broadcasts. The loaded or expanded playlist lives in a static field that
 * EXPAND and SAVE read, so a LOAD or setLastPlaylist call must come first. CANCEL is caught in
 * onStartCommand on the main thread, which flags the current file operation and builder as
 * cancelled and stops the service.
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

public class Audio540775_PlaylistManager extends IntentService
{
	/**
	 * Replaced by each load or save; volatile because onStartCommand and onDestroy read and change
	 * it on the main thread while onHandleIntent uses it on the worker thread.
	 */
	private volatile Playlist.PlaylistFile     fileAccess;
	/**
	 * Set during EXPAND and kept afterwards, so the cancel checks in later LOAD and EXPAND
	 * handling also see this builder's state.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * The shown code only ever sets this to true, in onStartCommand.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrored into shared preferences by setStatus; broadcastError and the PLAYLIST_NOT_LOADED
	 * broadcast copy its current name into their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives a single service instance; EXPAND reads it as input and SAVE writes
	 * it out.
	 */
	private static Playlist lastPlaylist;
	/**
	 * Assigned in onCreate, which runs before any intent is handled.
	 */
	private LocalBroadcastManager broadcastManager;


	/** Extras used in intents and broadcasts of PlaylistManager */
	public class extras {
		final public static String FILENAME                  = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME";
		final public static String MAX_AGE_MILLISECS         = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS"; 
		final public static String FILES_RES_ID              = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID";
		final public static String TITLES_RES_ID             = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID";
		final public static String DESCRIPTIONS_RES_ID       = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
		final public static String TRACK_TYPES_RES_ID        = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
		final public static String SAVE_AFTER_EXPANDING      = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
		final public static String PLAYLIST_ID               = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID";
		final public static String STATUS                    = "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS";
	}
	
	/**
	 * Private, so outside code either uses createLoadIntent or joins getPrefix with "action." and
	 * the action name, which yields the same strings.
	 */
	private class actions {
		final public static String LOAD                = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.LOAD";
		final public static String EXPAND              = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.EXPAND";
		final public static String SAVE                = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.SAVE";
		final public static String CANCEL              = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.CANCEL";
	}
	
	/**
	 * Receivers outside this class can form these names as getPrefix plus "broadcast." plus the
	 * name, which gives the same strings.
	 */
	private class broadcasts {
		final public static String ERROR               = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.ERROR";
		final public static String PLAYLIST_LOADED     = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_LOADED";
		final public static String PLAYLIST_EXPANDED   = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
		final public static String PLAYLIST_SAVED      = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_SAVED";
		final public static String PLAYLIST_NOT_LOADED = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	}
	
	public Audio540775_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio540775_PlaylistManager");
	}
	
	/** Creates an intent that makes this service load the given playlist file.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age
		// loads; an intent without the extra gets one day instead.
		Intent intent;
		
		// Create intent addressed to this service
		intent = new Intent(actions.LOAD, null, 
				            context, Audio540775_PlaylistManager.class);
		intent.putExtra(extras.FILENAME, filename);
		intent.putExtra(extras.MAX_AGE_MILLISECS, 0L);
	
		return intent;	
	}
	
	/**
	 * Returns the playlist only when the file loads and is fresh enough, otherwise null with the
	 * reason left in status; on success AudioService is told before the caller stores the
	 * playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		Playlist playlist = null;
		
		if ((fileAccess = new Playlist.PlaylistFile()) != null) {
			try {				
				// Current time, used to compute the age of the file
				long now = System.currentTimeMillis();

				// Load the file
				fileAccess.load(this, filename);
				// A cancel returns without setting a status, so the status stays at whatever the
				// caller last set.
				if (fileAccess.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (fileAccess.isCancelled() || fileAccess.hasFailed()) return null;
				// The age counts from a time taken before the load, so a slow load does not make
				// the file look older.
				long ageMilliseconds = now - fileAccess.timestamp;
				
				// Playlist is too old
				if ((maxAgeMilliseconds > 0) && 
					((ageMilliseconds < 0) || 
					 (ageMilliseconds > maxAgeMilliseconds))) {

					// Example: with the one-day default of 86,400,000 ms, a file stamped
					// 90,000,000 ms ago is stale; a timestamp in the future gives a negative age
					// and is also treated as stale.
					setStatus(PlaylistStatus.STALE);
										
					return null;
				}
				
				// Playlist is fresh enough
				playlist = fileAccess.toPlaylist(this);
				// Set only after toPlaylist returns; if it throws IOException the status becomes
				// ERROR_LOADING instead.
				setStatus(PlaylistStatus.FRESH);
				AudioService.onPlaylistLoaded(playlist);
								
			} catch (FileNotFoundException fe) {
				// The method then returns null, and onHandleIntent reports NOT_FOUND through
				// PLAYLIST_NOT_LOADED.
				setStatus(PlaylistStatus.NOT_FOUND);				
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}	
		
		return playlist;
	}
	
	/**
	 * Success ends in a PLAYLIST_SAVED broadcast; a null playlist, a null or empty filename, or an
	 * IOException all fall through to ERROR_SAVING and an ERROR broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist != null) && 
			(filename != null)  &&
			!filename.equals("")) {
		
			// Change the status to saving
			setStatus(PlaylistStatus.SAVING);
			
			if ((fileAccess = new Playlist.PlaylistFile(playlist)) != null) {
				// Attempt to save the playlist to the given filename
				try {
					fileAccess.save(this, filename);
					
					// Send a broadcast saying that the playlist has been saved
					setStatus(PlaylistStatus.SAVED);
					Intent broadcast = new Intent();
					broadcast.setAction(broadcasts.PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(extras.FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
					
					// Returning here keeps a successful save from reaching the error reporting
					// below.
					return;
				} catch (IOException ie) {
					ie.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then omits the FILENAME extra.
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value; the preference file name and "STATUS" key must match those read in getStatus.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Sends the status held at call time, so every caller sets the failure status first.
	 */
	private void broadcastError(String filename, String id) {
		Intent broadcast = new Intent();
		broadcast.setAction(broadcasts.ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extras.STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(extras.FILENAME, filename);
		}
		if (id != null) {
			broadcast.putExtra(extras.PLAYLIST_ID, id);
		}
		broadcastManager.sendBroadcast(broadcast);		
	}
	
	/** Returns the last status stored in the shared preferences.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Falls back to UNKNOWN when nothing has been stored; valueOf throws
		// IllegalArgumentException if the stored text is not a PlaylistStatus constant name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager", MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			String savedStatus = prefs.getString("STATUS", 
					                             PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(savedStatus);
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
			    (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
			    (status == PlaylistStatus.EXPANDING));
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	/**
	 * The action and broadcast strings begin with this prefix; the extras use a different one.
	 */
	public static String getPrefix() {
		return "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.";
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * While the status is SAVING the file operation is left unmarked; any other unfinished load or
	 * save is flagged cancelled, and a pending or running expansion is cancelled.
	 */
	@Override
	public void onDestroy() {
	
		// Determine how far along we are with loading or saving the playlist
		if ((status != PlaylistStatus.SAVING) && (fileAccess != null) &&
		    ((fileAccess.isLoading() || fileAccess.isSaving()))) {
			
			// Unfinished -- mark the file operation as cancelled
			fileAccess.state = Playlist.PlaylistFile.FileState.CANCELLED;
		}
		
		// Determine how far along we are with expanding the playlist
		if ((expander != null) && 
			(expander.isPending() || expander.isRunning())) {
			
			// Playlist has not finished expanding
			expander.cancel();
		}
				
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
		    final String action = intent.getAction();
		    
		    // LOAD sets LOADING first, so the isLoadingOrExpanding helper reports true for the
		    // whole load.
		    if (actions.LOAD.equals(action)) {
		    	setStatus(PlaylistStatus.LOADING);
		    			    
		    	// Get the name of the file from which to load
		    	String filename   = intent.getStringExtra(extras.FILENAME);
		    	// If the extra is absent, the default is one day.
		    	long maxAgeMillis = intent.getLongExtra(extras.MAX_AGE_MILLISECS,
				                                    DateUtils.DAY_IN_MILLIS);

		    	// The status is set before the broadcast, so its STATUS extra reads ERROR_LOADING.
		    	if ((filename == null) || filename.equals("")) {
	  		    	// Broadcast missing filename error
	  				setStatus(PlaylistStatus.ERROR_LOADING);
	  				broadcastError(filename, null);
	  				return;
	  		    }
		    	
		    	Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
		    	// A cancel outranks a loaded result, so a playlist loaded just before CANCEL
		    	// arrived is dropped and never stored.
		    	if (cancelled || 
		    		((fileAccess != null) && fileAccess.isCancelled()) ||
		    		((expander != null) && expander.isCancelled())) {
		    			    		
		    		setStatus(PlaylistStatus.CANCELLED_LOADING);
		    		broadcastError(filename, null);
		    	
		    	} else if (loadedPlaylist != null) {
		    		
		    		// Playlist was loaded; keep it and send a broadcast saying so
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(broadcasts.PLAYLIST_LOADED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Stored before the broadcast goes out, so receivers can fetch the playlist
		    		// with getLastPlaylist.
		    		lastPlaylist = loadedPlaylist;
		    		broadcast.putExtra(extras.FILENAME, filename);
		    		broadcast.putExtra(extras.PLAYLIST_ID, loadedPlaylist.id);
		    		broadcastManager.sendBroadcast(broadcast);
		    		
		    	// Playlist is too old or could not be loaded
		    	} else {	
		    		Intent broadcast = new Intent();
		    		broadcast.setAction(broadcasts.PLAYLIST_NOT_LOADED);
		    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		    		// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
		    		// receivers can tell why nothing was loaded.
		    		broadcast.putExtra(extras.STATUS, status.name());
		    		broadcast.putExtra(extras.FILENAME, filename);
		    		broadcastManager.sendBroadcast(broadcast);
		    	}

		    } else if (actions.EXPAND.equals(action)) {
			    setStatus(PlaylistStatus.EXPANDING);
		    	Playlist expandedPlaylist = null;
		    	
		    	// A local copy, so a later change to the static field cannot swap playlists
		    	// partway through expansion.
		    	final Playlist playlist = lastPlaylist;
		    	if (playlist != null) {
		    		
		    		final String id = playlist.id;
		    		
		    		// Attempt to expand the given playlist and save it
		    		final int filesResId        = intent.getIntExtra(extras.FILES_RES_ID   , 0);
		    		// Every ID defaults to 0 when absent, and getStringArray throws
		    		// Resources.NotFoundException for an ID it cannot find, so all four extras
		    		// must be supplied.
		    		final int titlesResId       = intent.getIntExtra(extras.TITLES_RES_ID  , 0);
		    		final int descriptionsResId = intent.getIntExtra(extras.DESCRIPTIONS_RES_ID, 0);
		    		final int trackTypesResId   = intent.getIntExtra(extras.TRACK_TYPES_RES_ID, 0);
		    		// A null filename still passes the "" test, so saving then depends only on the
		    		// flag, and savePlaylist reports ERROR_SAVING for the null name.
		    		final  String filename      = intent.getStringExtra(extras.FILENAME);
		    	
		    			final boolean saveAfterExpanding = !"".equals(filename) &&
		    				                               intent.getBooleanExtra(extras.SAVE_AFTER_EXPANDING, false);
		    		
		    			// If cancellation was requested while we were performing
		    			// a long operation then do not bother to expand the playlist.
		    			if (cancelled) {
		    				// Send a broadcast saying that we have been cancelled
		    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    				// The playlist id goes with the error so receivers know which playlist
		    				// was not expanded.
		    				broadcastError(null, playlist.id);
		    				expandedPlaylist = null;
		    				return;
		    		
		    			// Attempt to expand playlist using given resource files	
		    			} else if (playlist != null) {
		    				Resources res = getResources();
		    				if (res != null) {
		    					// The builder starts from the current id and name, and copies
		    					// description, version, author and timestamp before the resource
		    					// tracks are added.
		    					if ((expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name)) != null) {
				    					final String[] files        = res.getStringArray(filesResId);
				    					final String[] titles       = res.getStringArray(titlesResId);
				    					final String[] descriptions = res.getStringArray(descriptionsResId);
				    					final String[] trackTypes   = res.getStringArray(trackTypesResId);
						    			expander.description = playlist.description;
						    			expander.version     = playlist.version;
						    			expander.author      = playlist.author;
						    			expander.timestamp   = playlist.timestamp;
						    			
				    					expandedPlaylist = expander.addTracks(files, titles, 
				    							                              descriptions, 
				    							                              trackTypes) 
				    				                                           .build();							    			
							    } 
		    				}
		    			}
	    		
		    		// A cancel during addTracks() overrides any result it returned.
		    		if ((expander != null) && expander.isCancelled()) {
		    			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    			broadcastError(null, id);
		    		
		    		// Got a valid expanded playlist
			    	} else if (expandedPlaylist != null) {
	    				// Status becomes EXPANDED before AudioService is notified and before the
	    				// broadcast.
	    				setStatus(PlaylistStatus.EXPANDED);

	    				// Notify the service that it can proceed
	    				AudioService.onPlaylistExpanded(expandedPlaylist);

	    				if (expandedPlaylist != null) {	    					
				    		Intent broadcast = new Intent();
				    		broadcast.setAction(broadcasts.PLAYLIST_EXPANDED);
				    		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				    		// Replacing the stored playlist means a later SAVE intent writes the
				    		// expanded version.
				    		lastPlaylist = expandedPlaylist;
				    		broadcast.putExtra(extras.PLAYLIST_ID, expandedPlaylist.id);
				    		broadcastManager.sendBroadcast(broadcast);
			    		}
	    				
			    		// The save starts only after the EXPANDED broadcast, and savePlaylist then
			    		// moves the status on to SAVING and SAVED or ERROR_SAVING.
			    		if (saveAfterExpanding) {
			    			// Save the expanded playlist as requested
			    			savePlaylist(expandedPlaylist, filename);
			    		}
				    
			    	// Problem expanding the playlist for some reason
			        } else {
			    		setStatus(PlaylistStatus.ERROR_EXPANDING);
			    		broadcastError(null, id);
			        } 
		    		
		    	} else {
		    		// No playlist has been loaded, so the error carries neither filename nor id.
		    		setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		broadcastError(null, null);	    		
		    	}
			} else if (actions.SAVE.equals(action)) { 
 	    	
				// Change the status to saving
		    	setStatus(PlaylistStatus.SAVING);
			
		    	// With nothing loaded, savePlaylist gets null and reports ERROR_SAVING.
		    	final Playlist whichPlaylist = lastPlaylist;
		    	final String filename = intent.getStringExtra(extras.FILENAME);
		    	savePlaylist(whichPlaylist, filename);
			
			} else if (actions.CANCEL.equals(action)) {
				// Cancelled -- managed by onStartCommand
			}
		    
		}
	}
	
	/**
	 * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches a running load or
	 * expansion at once rather than waiting in the queue.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && 
		    actions.CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (fileAccess != null) {
				fileAccess.state = Playlist.PlaylistFile.FileState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// Every intent, CANCEL included, is still handed to IntentService for queuing; a queued
		// CANCEL reaches onHandleIntent's empty branch.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
