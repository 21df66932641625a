/*
 * Shows one playlist in a RecyclerView and offers a Track Info entry in each row's context menu.
 * onCreate asks Audio542415_PlaylistManager to load the saved playlist file, and the manager
 * answers through a local broadcast. A NOT_LOADED answer starts an expansion from the resource
 * arrays, whose own broadcast then fills the list. Choosing Track Info stores pendingTrack and
 * shows progress dialog 3; its onPrepareDialog starts a Downloader, AssetInfoTask or
 * FileMetadataTask, whose callbacks fill the info fields and open dialog 2. The info fields,
 * pendingTrack and lastBadUri are saved and restored across recreation.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Screen that lists one playlist, which its playlist manager loads from a file or expands from
 * the string arrays, and shows a track's info from the row's context menu.
 */
public class Audio542415 extends AndromoActivity implements
    PlaylistAdapter.ItemContextMenuListener {

  // Parent checker
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // Current playlist
  private Playlist currentPlaylist;

  // Broadcast receivers
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  // List container
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Control tasks
  private final Handler handler = new Handler();

  // State
  int trackInfoScrollY;
  /**
   * Texts for dialog 2, filled by showTrackInfo or the track info callbacks and read by
   * onPrepareDialog(2); a null or empty value hides its section, or gives the no-title text for
   * the title.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoNotes;
  String infoDescription;

  // Track info
  boolean showingTrackInfo;
  /**
   * Uri of the last live stream whose status page failed; a later lookup for the same uri skips
   * the download. Being volatile, a write made on another thread is seen by the main thread.
   */
  volatile String lastBadUri;
  private View trackInfoView;
  /**
   * Null when no lookup runs; clearTrackInfoState, the cancel listener and onDestroy reset it.
   */
  TrackInfoTask infoTask;
  /**
   * Track that dialog 3 is about to fetch info for, set by the context menu or by restored state,
   * and saved while non-null.
   */
  AudioItem pendingTrack;

  // Loads the playlist file, without an age limit
  private void loadPlaylist() {
    // The manager replies by local broadcast to PlaylistManagerReceiver; expandPlaylist later
    // saves to this same file name.
    startService(Audio542415_PlaylistManager.createLoadIntent(this,
        "Audio542415_playlist.json"));
  }

  // Shows a stream's track info once its statistics have been read
  void showTrackInfo(final AudioItem item, final DownloadResult result) {
    // The lookup is over
    clearTrackInfoState();
    // Posting runs the dialog change on the activity's thread.
    handler.post(new Runnable() {
      @Override
      public void run() {
        // Closes the "getting track info" progress dialog before the result dialog opens.
        removeDialog(3);
        // A null or empty result keeps just the item title and no notes.
        if (result != null && result != DownloadResult.empty()) {
          final String newLine = System.getProperty("line.separator");
          // The stream's current song goes under the item title after a blank line.
          infoTitle = result.getDescription().length() > 0 ?
              item.title + newLine + newLine + result.getDescription() :
                item.title;
          // The notes become five lines joined by the system line separator: the status (online
          // when status is non-zero), current and unique listeners, peak, max and bitrate.
          infoNotes =
              getString(result.status != 0 ?
                  R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
              getString(R.string.metadata_current_listeners,
                  result.currentListeners, result.uniqueListeners) + newLine +
              getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
              getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
              getString(R.string.metadata_bitrate, result.bitrate);
        } else {
          infoTitle = item.title;
          infoNotes = "";
        }
        // Stream results carry no artist, album or year, so those sections are hidden; the notes
        // fill the shoutcast section.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
        resetTrackInfoScroll();
        showingTrackInfo = true;
        // showDialog(2) runs onPrepareDialog(2) again, which copies these fields into the view.
        showDialog(2);
      }
    });
  }

  // Stops blinking before the track info dialog shows
  void stopBlinking() {
    // This screen has no elapsed-time label, so nothing blinks.
  }

  // Starts the track info dialog at its top
  void resetTrackInfoScroll() {
    // Zero makes onPrepareDialog scroll new info to its top; onSaveInstanceState overwrites it
    // with the live offset.
    trackInfoScrollY = 0;
  }

  // Forgets the finished track info lookup
  void clearTrackInfoState() {
    // lastBadUri is left untouched, so a failed status page stays remembered.
    infoTask = null;
    pendingTrack = null;
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio542415_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  // Handles clicks on the track context menu
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track index and the group id is the action.
    if (item.getGroupId() == 6 && currentPlaylist != null) {
      // Get track information
      AudioItem track = currentPlaylist.getItem(item.getItemId());
      // With no track at that index nothing opens, yet the group-6 click still counts as handled.
      if (track != null) {
        pendingTrack = track;
        // showDialog(3) triggers onPrepareDialog(3), which starts the info task for
        // pendingTrack.
        showDialog(3);
      }
      return true;
    }
    // Clicks outside group 6, or made before a playlist has loaded, get the default handling.
    return super.onContextItemSelected(item);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create broadcast receiver for playlist messages
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the title
    setToolbarTitle(R.string.Audio542415_activity_title);

    // Initialize recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The adapter's content does not change the RecyclerView's own size, so updates don't trigger
    // a resize.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restore state
    if (savedInstanceState != null) {
      // Keys match onSaveInstanceState; a missing string reads as null, which hides its section.
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUri =
          savedInstanceState.getString("LastBadHtml");
      // A lookup still running when the state was saved starts again with dialog 3.
      pendingTrack =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      infoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      infoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      infoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      infoYear =
          savedInstanceState.getString("TrackInfoYear");
      infoNotes =
          savedInstanceState.getString("TrackInfoShoutcast");
      infoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      // Defaults to 0, the top, when the key is absent.
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
    }

    // Process playlist; while the manager is busy its broadcast brings the list
    if (Audio542415_PlaylistManager.isLoadingOrExpanding(this) == false) {
      loadPlaylist();
    }
  }

  // Creates dialogs on demand
  @Override
  protected Dialog onCreateDialog(int id) {
    // Android caches each created dialog by id, so this runs once per id until removeDialog, while
    // onPrepareDialog runs on every showDialog.
    switch (id) {
      // Track info
      case 2:
        // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read its
        // scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok,
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // OK and cancel both clear the flag, so a later save records the dialog as closed
                // and stops reading its scroll view.
                showingTrackInfo = false;
            }
          })
          .setOnCancelListener(
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
          .create();

      // Getting track info
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                // removeDialog discards the cached dialog, so the next showDialog(3) creates it
                // again and starts a new lookup.
                if (infoTask != null) {
                      // With infoTask already null nothing is cancelled or removed here.
                      infoTask.cancel(true);
                      infoTask = null;
                      pendingTrack = null;
                      removeDialog(3);
                }
              }
            });
        return progressDialog;
    }
    return super.onCreateDialog(id);
  }

  @Override
  protected void onDestroy() {
    // Stops any running lookup before the activity goes away; pendingTrack is cleared even when
    // none runs.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    super.onDestroy();
  }

  // Updates the Track Info dialog
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // trackInfoView exists only after onCreateDialog(2) has run.
      if (showingTrackInfo && trackInfoView != null) {
        // Update the dialog title
        TextView titleView =
            (TextView) trackInfoView.findViewById(R.id.title_text);
        titleView.setText(
            infoTitle != null && infoTitle.length() > 0 ?
                infoTitle : getString(R.string.track_has_no_title));
        // Each section is shown only when its string is non-empty.
        showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text,
            infoArtist);
        showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text,
            infoAlbum);
        showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text,
            infoYear);
        showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text,
            infoNotes);
        showTrackInfoSection(R.id.description_heading, R.id.description_line,
            R.id.description_text, infoDescription);
        final ScrollView scrollView =
            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
        // The saved scroll offset is applied after layout; scrolling earlier would be clamped
        // to an empty content height.
        scrollView.post(new Runnable() {
          @Override
          public void run() {
            scrollView.scrollTo(0, trackInfoScrollY);
          }
        });
      }
    } else if (id == 3) {
      // Get track info and show dialog
      final AudioItem track = pendingTrack;
      if (track != null) {
        // Live streams fetch their status page. A uri that matches lastBadUri skips the fetch
        // and shows the dialog with an empty result.
        if (track.type.isLiveStream()) {
          // A null uri, like a repeated bad uri, skips the download and shows an empty result.
          if (track.uri != null && !track.uri.equals(lastBadUri)) {
            Downloader downloader = new Downloader(new Audio542415FetchListener(this, track));
            // The task is stored so the progress dialog's cancel and onDestroy can stop it.
            infoTask = downloader;
            downloader.execute(track.uri);
          } else {
            // showTrackInfo posts its work, so dialog 3 is replaced after this prepare step
            // returns.
            showTrackInfo(track, DownloadResult.empty());
          }
        } else {
          // Get info from a local file
          TrackInfoCallback callback = new Audio542415TrackInfoCallback(this, track);
          // Assets need a descriptor from the AssetManager, so they use AssetInfoTask; other
          // tracks pass their uri to FileMetadataTask.
          if (track.isAsset()) {
            AssetInfoTask assetTask = new AssetInfoTask(callback);
            // Set before openFd; if opening throws, the catch clears it again through
            // clearTrackInfoState, since the task never started.
            infoTask = assetTask;
            try {
              // Assets are opened relative to the playlist folder.
              String fileName = track.uri;
              // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3"; a null or empty folder
              // leaves the uri as it is.
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              assetTask.execute(getAssets().openFd(fileName));
            } catch (IOException e) {
              // Show info with no file metadata
              clearTrackInfoState();
              // Posted like showTrackInfo, so the fallback dialog opens after this prepare step
              // ends.
              handler.post(new Audio542415TrackInfoFetchFailed(this, track));
            }
          } else {
            // Get file metadata
            FileMetadataTask metadataTask = new FileMetadataTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(track.uri);
          }
        }
      } else {
        // No track is pending, as after a recreation that came between a lookup's end and its
        // dialog
        handler.post(new Audio542415TrackInfoUnavailable(this));
      }
    }
  }

  // Shows one section of the track info dialog, or hides it with its heading and line when
  // the text is empty
  private void showTrackInfoSection(int headingId, int lineId, int textId, String text) {
    // Example: null or "" sets heading, line and text to GONE; "Pop" makes all three VISIBLE.
    int visibility = text != null && text.length() > 0 ? View.VISIBLE : View.GONE;
    trackInfoView.findViewById(headingId).setVisibility(visibility);
    trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView textView = (TextView) trackInfoView.findViewById(textId);
    textView.setText(text);
    textView.setVisibility(visibility);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save state
    if (pendingTrack != null) {
      // Written only while non-null, so a finished lookup restores as null.
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBadHtml", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save scroll position
    if (showingTrackInfo && trackInfoView != null) {
      // The live offset is read only while dialog 2 is shown; otherwise the last stored value is
      // kept.
      trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
    }
    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    outState.putString("TrackInfoTitle", infoTitle);
    outState.putString("TrackInfoAlbum", infoAlbum);
    outState.putString("TrackInfoArtist", infoArtist);
    outState.putString("TrackInfoYear", infoYear);
    // The notes go under the TrackInfoShoutcast key, which onCreate reads back into infoNotes.
    outState.putString("TrackInfoShoutcast", infoNotes);
    outState.putString("TrackInfoDescription",
        infoDescription);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Broadcast receiver for Playlist Manager messages
    if (playlistReceiver == null) {
      // Registered in onStart and removed in onStop, so playlist broadcasts arrive only between
      // the two; the null check prevents a second registration.
      IntentFilter intentFilter =
          new IntentFilter(Audio542415_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
      intentFilter.addAction(Audio542415_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
      intentFilter.addAction(Audio542415_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      broadcastManager.registerReceiver(playlistReceiver, intentFilter);
    }
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Unregister receivers
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      // Nulling the field lets the next onStart register a new receiver.
      playlistReceiver = null;
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Sets the adapter that drives the list
  private void refreshList() {
    // The adapter is built once; later broadcasts only swap its playlist and keep the same adapter
    // instance.
    if (recyclerView.getAdapter() == null) {
      // Adapter on initial call into list; rows take no taps here
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this, null, this, currentPlaylist,
              R.layout.audio_list_row_audio542415));
    } else {
      // List has been initialized; just refresh the arrays
      ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(currentPlaylist);
    }
  }

  // Starts the playlist manager to expand the playlist from resources
  private void expandPlaylist() {
    Intent intent = new Intent(
        Audio542415_PlaylistManager.ACTION_EXPAND, null,
        getApplicationContext(), Audio542415_PlaylistManager.class);

    // The manager gets an empty list carrying name, origin and the class name as id; it fills
    // the tracks from the resource arrays below.
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    builder.name = "Audio542415/playlist_982379_856181_542415";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.id = getClass().getName();
    // Set before startService, because the intent carries only resource ids and the file name, not
    // the list itself.
    Audio542415_PlaylistManager.setCurrentPlaylist(builder.build());

    // Pass resource IDs
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_FILES_RES_ID,
        R.array.Audio542415_track_files);
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_TITLES_RES_ID,
        R.array.Audio542415_track_titles);
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID,
        R.array.Audio542415_track_descriptions);
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID,
        R.array.Audio542415_track_types);
    // The same file name that loadPlaylist reads, so a saved expansion is found by the next load.
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_FILENAME, "Audio542415_playlist.json");

    // Save list when complete
    intent.putExtra(Audio542415_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);

    startService(intent);
  }

  // Handles receiving playlist broadcast messages
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every other action in the filter, loaded or expanded, takes the else path.
      if (Audio542415_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        // No file, or an old one; expand the list
        expandPlaylist();
      } else {
        // Loaded or expanded; show the manager's list
        Playlist newPlaylist = Audio542415_PlaylistManager.getCurrentPlaylist();
        // A null playlist from the manager leaves the shown list unchanged.
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          refreshList();
        }
      }
    }
  }

  // Builds the context menu of a playlist item
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int index) {
    // Before a playlist has arrived, the menu gets no entries.
    if (currentPlaylist == null) {
      return;
    }
    AudioItem item = currentPlaylist.getItem(index);
    if (item != null) {
      menu.setHeaderTitle(item.title);

      // Track info
      menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
    }
  }
}
