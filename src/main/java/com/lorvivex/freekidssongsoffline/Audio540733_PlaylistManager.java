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

/** A service that loads, expands and saves the playlist in the background
 * and reports the results with local broadcasts.
 */
public class Audio540733_PlaylistManager extends IntentService{
	/**
	 * This is static, so it is shared by every instance and by the static getters for the life of
	 * the process.
	 */
	private static Playlist currentPlaylist;  //the most recent playlist loaded, expanded or set (or null)
	/**
	 * These fields are shared between the worker thread running onHandleIntent and the main thread
	 * running onStartCommand and onDestroy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;  //status of the last operation, also kept in the preferences
	private volatile boolean cancelled;  //set by the CANCEL action
	private LocalBroadcastManager broadcastManager;  //sends the results to the listeners
	private volatile Playlist.PlaylistFile playlistFile;  //loads and saves the playlist file
	private volatile Playlist.PlaylistBuilder playlistExpander;  //expands the playlist from string-array resources
	

	public Audio540733_PlaylistManager(){
		super("Audio540733_PlaylistManager"); //name used for debugging purposes
	}

	/**
	* Creates an intent to load the playlist from the specified file, without an age limit.
	 *
	 * @param context the context that sends the intent
	 * @param filename name of the file to load
	 */
	static Intent createLoadIntent (Context context, String filename){
		Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio540733_PlaylistManager.class);
		loadIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
		// Zero turns the age check off. An intent without this extra gets the one-day default in
		// onHandleIntent.
		loadIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadIntent;
	}
	
	/**
	*  Tries to load the playlist file. If the file does not exist,
	* its status will be NOT_FOUND.
	 *
	 * @param filename name of the file to load
	 * @param maxAgeMillisecs maximum file age for load to succeed.
	 *                        If  the file exists but its timestamp
	 *                        is older than maxAgeMillisecs milliseconds, then the load fails (returns null)
	 *                        and the status will be set to STALE.  Pass zero to disable time checking.
	 * @returns the playlist that was loaded (or null, if there was no playlist)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
		Playlist playlist = null;
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile != null){
			try{
				// The time is taken before the load, so the time spent loading does not add to the
				// file age.
				long nowMillis = System.currentTimeMillis();
				playlistFile.load(this, filename);
				// When the store was cancelled, status stays as the caller left it and null is
				// returned. A failure without an exception is ERROR_LOADING.
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed()){
					long fileAgeMillisecs = nowMillis - playlistFile.timestamp;
					// A negative age, meaning a timestamp in the future, also counts as stale.
					// Example: a max age of 86,400,000 and a file modified 90,000,000 ms ago give
					// STALE and null.
					if (maxAgeMillisecs > 0 && (fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs)){
						setStatus(PlaylistStatus.STALE);
					}else{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}else if (playlistFile.hasFailed()){
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}catch (FileNotFoundException e){
				setStatus(PlaylistStatus.NOT_FOUND);
			}catch (IOException e){
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	
	static PlaylistStatus readStatus(ContextWrapper contextWrapper){
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The status is kept here so other components can read it
		// without binding to the service.
		SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540733.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null && sharedPrefs.contains("STATUS")){
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// name.
			status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));  
		}
		return status;
	}
	
	/**
	 * Returns the prefix of every action and broadcast of this service.
	 */
	public static String getActionPrefix(){
		return "com.lorvivex.freekidssongsoffline.Audio540733.PlaylistManager.";
	}
	
	
	/**
	 * Makes the specified playlist the current one.
	 * The current playlist is a sort of in-memory cache.
	 * Many of the methods of this service depend on their being a current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist){ 
		currentPlaylist = playlist;
	}
	
	
	private void savePlaylist(Playlist playlist, String filename){
		// A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error
		// broadcast.
		if (playlist != null && filename != null && !"".equals(filename)){
			// SAVING is set before writing, so onDestroy does not mark the file store cancelled
			// during the save.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null){
				return;
			}
			try{
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		//if we're still here, something went wrong 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	private void setStatus(PlaylistStatus newStatus){
		// The field is set first because broadcastError reads it. commit() writes synchronously,
		// so readStatus sees the new value once this returns.
		status = newStatus;
		SharedPreferences sharedPrefs = getSharedPreferences("com.lorvivex.freekidssongsoffline.Audio540733.PlaylistManager", Context.MODE_PRIVATE);
		if (sharedPrefs != null){
			SharedPreferences.Editor prefsEdit = sharedPrefs.edit();
			if (prefsEdit != null){
				prefsEdit.putString("STATUS", newStatus.name());  //writes the status enum's text representation out to prefs file
				prefsEdit.commit();
			}
		}
	}
	
	
	/**
	 * Tells the listeners that the playlist could not be loaded, expanded or saved.
	 * @param filename the name of the playlist file that could not be loaded/expanded/saved
	 * @param playlistId if passed, specifies the playlist that was being expanded or saved
	 */
	private void broadcastError(String filename, String playlistId){  //invoked from onHandleIntent() and savePlaylist()
		// The status extra comes from the current field, so setStatus must be called before this.
		Intent badIntent = new Intent();
		badIntent.setAction(getActionPrefix() + "broadcast.ERROR");
		badIntent.addCategory(Intent.CATEGORY_DEFAULT);
		badIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			badIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			badIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(badIntent);
	}
	
	
	/**
	 * Returns the most recent playlist loaded from the disk, expanded or set.
	 */
	static Playlist getCurrentPlaylist(){
		return currentPlaylist;
	}
	
	/**
	 * Returns true if the playlist is being expanded with resources.
	 */
	static boolean isExpanding(ContextWrapper context){
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist is being loaded from the disk or expanded with resources.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns true if the playlist is being expanded with resources or being saved to disk.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context){
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate(){
		super.onCreate(); 
		broadcastManager = LocalBroadcastManager.getInstance(this);  //for sending intents
	}
	
	@Override
	public void onDestroy(){
		// A running save is not cancelled; loads and expansions are.
		if (status != PlaylistStatus.SAVING){
			if (playlistFile != null){
				if (playlistFile.isLoading() || playlistFile.isSaving())  //if still loading or saving
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;	
			}
		}
		if (playlistExpander != null){
			if (playlistExpander.isPending() || playlistExpander.isRunning())
				playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		if (intent != null){
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)){
				// LOADING is stored first, so isLoadingOrExpanding is true for the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
				// The default is 1000*60*60*24 = 86,400,000 ms, one day.
				final long maxAgeMillisecs = intent.getLongExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1000l * 60l * 60l * 24l);
				if (filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, so a cancelled load reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}else if (playlist != null){
						//loaded: make it the current playlist and tell the listeners
						if (playlist != null){
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast is sent, so
							// receivers find it through getCurrentPlaylist.
							currentPlaylist = playlist;
							loadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
							loadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
						return;
					}else { //handle other playlist stati
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS", status.name());
						notLoadedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
						return;
					}
				}else{
					// A null or empty filename is reported as ERROR_LOADING, not NOT_FOUND.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}else if ((getActionPrefix() + "action.EXPAND").equals(action)){  //expand the current playlist with string-array resources
				setStatus(PlaylistStatus.EXPANDING);
				// The playlist is read once into a local, so a later setCurrentPlaylist cannot
				// swap it during the expansion.
				final Playlist current = currentPlaylist;
				if (current != null){
					final String playlistId = current.id;
					// Each id must name a string-array resource. getStringArray throws
					// Resources.NotFoundException otherwise, including for the default 0.
					final int filesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID", 0);  
					final int titlesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descrsResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int typesResId = intent.getIntExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename =  intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME");
					// A null filename passes this test; the save then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist playlist;
					if (cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						playlist = null;
						return;
					}else if (current != null){		
						Resources resources = getResources();
						if (resources != null){
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.name);
							if (playlistExpander != null){
								String[] filenames =  resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descrsResId);
								String[] trackTypes = resources.getStringArray(typesResId);
								// The expanded playlist keeps the id, name, author, image,
								// description and version of the current one.
								playlistExpander.author = current.author;
								playlistExpander.artwork = current.artwork;
								playlistExpander.description = current.description;
								playlistExpander.version = current.version;
								playlist = playlistExpander.addTracks(filenames, titles, descriptions, trackTypes).build();
							}else{
								playlist = null;
							}
						}else{
							playlist = null;
						}
					}else{
						playlist = null;
					}
					// As in LOAD, cancellation is checked before the result.
					if (playlistExpander != null && playlistExpander.isCancelled()){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}else if (playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null){
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// As in LOAD, the playlist is replaced before broadcasting.
							currentPlaylist = playlist;
							expandedIntent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						// Without a save, status stays EXPANDED.
						if (saveAfterExpanding){
							savePlaylist(playlist, filename);
							return;
						}
					}else{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
						return;
					}
				}else{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
			}else if ((getActionPrefix() + "action.SAVE").equals(action)){
				// Saves whatever playlist is current. With no current playlist the save ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME"));
				return;
			}else if ((getActionPrefix() + "action.CANCEL").equals(action)){  //handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		if (intent != null){
			final String action = intent.getAction();
			// IntentService runs queued intents one at a time, so a CANCEL in onHandleIntent would
			// wait for the running work. It is handled here on the main thread instead, and the
			// worker checks the flags after loading or expanding.
			if ((getActionPrefix() + "action.CANCEL").equals(action)){
				cancelled = true;
				if (playlistFile != null)
					playlistFile.state = Playlist.PlaylistFile.FileState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The intent is still queued, and onHandleIntent then does nothing for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}
}
