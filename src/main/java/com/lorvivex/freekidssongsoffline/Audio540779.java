/*
 * Shows a list of audio tracks in a RecyclerView, with play, pause, seek, previous, next, shuffle
 * and repeat controls that drive a bound AudioService. onStart binds the player and cache services
 * and registers local broadcast receivers. onCreate either builds the playlist from resource
 * arrays or asks Audio540779_PlaylistManager to load or expand it, and the manager's broadcasts
 * then swap the new list into the adapter and the service. Taps and menu choices send action
 * intents to the service, and its state broadcasts update the seek bar, time, title and buttons.
 * Context-menu actions set sounds after permission prompts, share, manage cached downloads and
 * fill track-info dialogs 2 and 3.
 */
package com.lorvivex.freekidssongsoffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's track-click and row
 * context-menu listener. Taps on rows arrive in onTrackClicked, and menu choices arrive in
 * onContextItemSelected with the row position as the item id.
 */
public class Audio540779 extends AndromoActivity
implements
  View.OnClickListener,
  PlaylistAdapter.TrackClickListener,
  PlaylistAdapter.ItemContextMenuListener
{
  private static boolean defaultEnabled = true;
  /**
   * One helper shared by every instance; isParentReachable asks it whether the parent screen can
   * be reached, passing the string "material".
   */
  private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();
  /**
   * Set only by onToolbarSwatchReady when a swatch color is known, and then used as the background
   * of the music control bar.
   */
  private int toolbarColor;
  /**
   * Holds the last text given to setTrackTitle, even when the title view is missing. It is saved
   * in the bundle, restored in onCreate, and compared with R.string.no_track to decide whether the
   * title may be replaced.
   */
  private String statusText;
  /**
   * Taken from the binder's service reference on connection, whose get may yield null, and cleared
   * in onDestroy, so every use checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheBound;
  /**
   * Set when the cache service connects. Download, delete and progress actions use it directly
   * when it is present, and otherwise start AudioCacheService with an action intent.
   */
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * A new task starts on each cache connection and is cancelled and dropped in onStop.
   */
  private Audio540779.CacheSyncTask cacheSyncTask;
  /**
   * Inflated in onCreateDialog for dialog 2. onPrepareDialog reads it to fill the dialog, and
   * onSaveInstanceState reads it to capture the scroll offset.
   */
  private View trackInfoView;
  /**
   * Vertical scroll of the track-info ScrollView. It is captured in onSaveInstanceState while the
   * dialog shows, restored in onCreate with 0 as the default, and reapplied by a posted scroll
   * when the description section is shown.
   */
  int trackInfoScrollY;
  /**
   * These six texts fill dialog 2 and are saved in the bundle under matching keys. showTrackInfo
   * sets the title, stream stats and description and blanks artist, album and year, so
   * onPrepareDialog hides those three sections.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose info lookup is under way, set before showDialog(3). A non-null value is
   * parcelled in onSaveInstanceState; when it is restored, onCreate loads the playlist with a max
   * age of 0.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup task. It is cancelled when dialog 3 is cancelled and in onDestroy, and
   * cleared when a result arrives.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Compared by isNotLastBadUri, so a live stream whose URI equals it gets an empty result without
   * a download. It is saved and restored under the key LastBad7Html. Because it is volatile, a
   * write on one thread is seen by reads on another.
   */
  volatile String lastBadUri;
  /**
   * True when Playlist.isExpandable says the track arrays must be expanded by the playlist
   * manager. It selects the load path in onCreate and onRestart, and it makes onStop save the
   * list.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or adapter refresh that has both a playlist and a
   * service plays track 0, and that path clears the flag.
   */
  private boolean playFirstTrackPending;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
   */
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, kept only while refreshActionPending is true. It is null before the
   * menu is built and after the item has been removed.
   */
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh progress should show while refreshMenuItem is still null.
   * onCreateOptionsMenu replays it once the item exists, and the flag survives recreation through
   * the bundle.
   */
  private boolean progressPending;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable when
   * a load is started, or when a fresh start finds a load already running.
   */
  private boolean refreshActionPending;
  /**
   * True while dialog 2 is meant to be open. Its OK button and a cancel clear it, it is saved in
   * the bundle, and onPrepareDialog checks it before filling the view.
   */
  boolean showingTrackInfo;
  /**
   * The activity's own list, shown by the adapter. The service may hold a different list;
   * isPlayingThisPlaylist and isSameAs tell whether the two match.
   */
  private Playlist playlist;
  private AudioCacheApi cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Stays -1 until onCreate fills it from AppNames.getNameIndex. It supplies the fallback share
   * text when a track gives none.
   */
  int shareSubjectId = -1;
  /**
   * The request code (1, 2 or 3) and the row position, kept across permission dialogs, the
   * settings screen and the permission result. A value of -1 means nothing is pending, and every
   * ending path resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  /**
   * Read from PodcastPreferences in each onStart.
   */
  private PlaybackMode playerType = PlaybackMode.STREAM;
  /**
   * A single Toast reused by showToast, which sets the new text on it before each show.
   */
  private Toast toast = null;
  /**
   * Both colors start from the same constant and are replaced by applyToolbarColors. The shuffle
   * and repeat icons use the active color for an enabled mode and the inactive color otherwise.
   */
  private int activeColor = -536870913;
  private int inactiveColor = -536870913;
  /**
   * serviceBound is set by the connection callback. serviceBindRequested is set before each
   * bindService, so onStart and playTrack do not bind twice while a connection is pending. onStop
   * clears both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean serviceBindRequested = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean showShareAction = true;
  /**
   * The next visibility for the blinking time text, flipped on every blink tick.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the activity on the main thread, so runnables posted by showTrackInfo and the
   * lookup failure paths run on the main thread.
   */
  private final Handler handler = new Handler();
  /**
   * The display rotation recorded at creation.
   */
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
   * Whichever of the service connection or refreshAdapter first sees both a playlist and a service
   * consumes it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  /**
   * Reconciles the activity and the service after binding. An empty or missing service list
   * receives ours. A non-empty service list that isSameAs ours replaces ours, so the service's
   * instance and current position are kept. A different non-empty list leaves both untouched.
   * After that, the intent's track plays, or track 0 if one is pending.
   */
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service)
    {
      // The binder must be a ServiceBinder; its reference may yield null, which the later checks
      // allow for.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      // Runs before the playlists are reconciled, so it reflects whatever list the service held at
      // bind time.
      updateControls();
      // When the service is already paused on this playlist, the time display starts blinking
      // again.
      if (audioService != null && isPlayingThisPlaylist()
        && audioService.getPlayerState() == AudioService.PlayerState.Paused)
      {
        if (blinkTimer != null)
        {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null)
      {
        Playlist newPlaylist = audioService.getPlaylist();
        if (newPlaylist != null && newPlaylist.size() != 0)
        {
          // The same playlist already lives in the service, so the activity adopts that instance;
          // the adapter then shows its current index and state. Its error count and auto-resume
          // are cleared.
          if (playlist.isSameAs(newPlaylist))
          {
            playlist = newPlaylist;
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
              adapter.setPlaylist(newPlaylist);
            }
          }
        }
        else
        {
          // The service has no usable list, so it gets ours, with a zero error count and
          // auto-resume off.
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          audioService.setAutoResume(false);
        }
        // Auto-play the track requested by the launching intent
        if (autoPlayTrack >= 0)
        {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFirstTrackPending = false;
        }
        else if (playFirstTrackPending)
        {
          playTrack(0);
          playFirstTrackPending = false;
        }
      }
      // The icons come from the stored preferences, not from the service.
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag changes; audioService keeps its last value.
      serviceBound = false;
    }
  };
  /**
   * Runs on each bind. It selects the cache file audio_cache.dat, merges in and deletes
   * Audio540779_cache.dat, then starts a CacheSyncTask with a back reference to this activity to
   * reconcile the playlist with the cache.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
      cacheBound = true;
      cacheService.switchCache("audio_cache.dat");
      cacheService.mergeAndDelete("Audio540779_cache.dat");
      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Audio540779.this;
      cacheSyncTask.execute();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      cacheBound = false;
      cacheBinding = null;
    }
  };
  /**
   * Each tick shows or hides the current-time text in turn. The timer starts when playback of this
   * playlist pauses and is stopped by stopTitleBlink.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
  {
    @Override
    public final void run()
    {
      if (currentTimeView != null)
      {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });
  /**
   * Refreshes the seek bar and time once a second while playing by reposting itself, and stops
   * after the first run that finds the service not playing. A position of -1 shows 0:00, and
   * SeekBar clamps the -1 progress to 0.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getPosition();
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text from a track's tags. Example: title "Song", artist "A", year "1999", no
   * album gives "Song (A, 1999)", and a remote item gets a space and its URI appended. An item
   * with no title uses only its URI, with no tags, and a null item gives an empty text. A non-empty
   * result is wrapped in R.string.listening_to.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String text = "";
    if (item != null)
    {
      String title = item.title;
      if (title != null && title.length() > 0)
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Tags join in the order artist, album, year, separated by commas inside one pair of
        // brackets. Example: album "B" and year "2001" with no artist give "Song (B, 2001)".
        if (hasArtist || hasAlbum || hasYear)
        {
          title += " (";
          if (hasArtist)
          {
            title += artist;
            if (hasAlbum)
            {
              title += ", " + album;
            }
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasAlbum)
          {
            title += album;
            if (hasYear)
            {
              title += ", " + year;
            }
          }
          else if (hasYear)
          {
            title += year;
          }
          title += ")";
        }
        // Only remote items get their URI appended, after a space.
        if (item.isRemote())
        {
          if (title.length() > 0)
          {
            title += " ";
          }
          title += item.uri;
        }
        text = title;
      }
      else
      {
        // Without a title the URI alone is used; an item with neither leaves the text empty.
        String uri = item.uri;
        if (uri != null && uri.length() > 0)
        {
          text = item.uri;
        }
      }
    }
    // An empty result stays empty so callers can substitute the app name.
    return text.length() > 0 ? this.getString(R.string.listening_to, text) : text;
  }

  /**
   * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to
   * RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM. The pending fields are set
   * first because the dialog callbacks and onRequestPermissionsResult read them instead of the
   * arguments.
   */
  private void setSoundWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // Storage permission is asked for first unless it is already granted.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog sends both buttons to one listener. OK requests the permission with
      // pendingRequestCode as the request code, so onRequestPermissionsResult can map it back;
      // Cancel and dismissal clear the pending fields.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showPermissionDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dlg, int button)
              {
                switch (button)
                {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio540779.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                    break;
                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dlg)
              {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
      }
      else
      {
        // No rationale is needed, so the permission is requested directly; the outcome arrives in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      }
    }
    else
    {
      // The permission is already granted, so the sound is set now. Codes other than 1 to 3 do
      // nothing, and the pending fields are cleared either way.
      switch (requestCode)
      {
        case 1:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load Audio540779_playlist.json. maxAge is in
   * milliseconds; callers pass 0 or DateUtils.DAY_IN_MILLIS. The receiver
   * registered in onStart handles the loaded and not-loaded broadcasts.
   */
  private void loadPlaylist(long maxAge)
  {
    Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.LOAD", null,
        this, Audio540779_PlaylistManager.class);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540779_playlist.json");
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    this.startService(intent);
  }

  /**
   * Receives a lookup result, or DownloadResult.empty() for a live stream whose URI equals
   * lastBadUri. The lookup fields are cleared at once. The dialog work is posted to the handler,
   * so it runs on the main thread, where it closes progress dialog 3, fills the track-info fields
   * and opens dialog 2.
   */
  void showTrackInfo(AudioItem item, DownloadResult result)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if (handler != null)
    {
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          removeDialog(3);
          String streamStats = "";
          // The result counts as absent when it is null or is the very empty() instance, compared
          // by reference. Otherwise a non-empty description goes below the title after two line
          // separators: "Radio" and "News" give "Radio", nl, nl, "News".
          if (result != null && result != DownloadResult.empty())
          {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = result.getDescription().length() > 0
              ? item.title + nl + nl + result.getDescription() : item.title;
            // Builds five lines from the result's integers: online or offline (non-zero status
            // means online), current and unique listeners, peak, max and bitrate.
            streamStats = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
              + nl + getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners),
                Integer.valueOf(result.uniqueListeners))
              + nl + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners))
              + nl + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners))
              + nl + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
          }
          else
          {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = streamStats;
          // Stream lookups give no artist, album or year, so those fields are emptied and
          // onPrepareDialog hides their sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // showingTrackInfo must be true before showDialog(2), because onPrepareDialog fills the
          // view only then. The scroll position starts at the top.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNotLastBadUri(item.uri);
        }
      });
    }
  }

  /**
   * Applies a shuffle mode to both lists, to the icon and to the stored preference, then shows the
   * toast if there is one. Our list reshuffles and redraws. The service list reshuffles only when
   * it is not identical to ours, which was just shuffled. The mode name is committed under
   * PLAYLIST_MODE, where getShuffleMode reads it back; null or empty toast text shows nothing.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
  {
    if (playlist != null)
    {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
      {
        playlist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
    Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
    if (serviceList != null)
    {
      serviceList.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !serviceList.isIdenticalTo(playlist) : true))
      {
        serviceList.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * SEQUENTIAL shows the shuffle drawable in the inactive color. SHUFFLE keeps the current
   * drawable and tints it active. Any other value falls back to the inactive look and returns
   * early.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null)
    {
      int color;
      switch (shuffleMode)
      {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = inactiveColor;
          break;
        case SHUFFLE:
          color = activeColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Sets the repeat mode on the service and on our list, updates the icon, and commits the mode
   * name under REPEAT_MODE, where getRepeatMode reads it back. The toast shows only for non-empty
   * text. The service receives the mode through its own setter rather than through its list.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
  {
    if (audioService != null)
    {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null)
    {
      playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0)
    {
      showToast(toastText);
    }
  }

  /**
   * OFF uses the plain repeat drawable in the inactive color. ONE_TRACK uses the repeat-one
   * drawable and ALL_TRACKS the plain drawable, both ending in the active color. Other values get
   * the inactive look and return early.
   */
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
    if (imageView != null)
    {
      int color;
      switch (repeatMode)
      {
        case OFF:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = inactiveColor;
          break;
        case ONE_TRACK:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = activeColor;
          break;
        case ALL_TRACKS:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = activeColor;
          break;
        default:
          imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OK and Cancel share okListener, which tells them apart by the button argument; back or a touch
   * outside the dialog goes to cancelListener instead.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
    .setMessage(message)
    .setPositiveButton(android.R.string.ok, okListener)
    .setNegativeButton(android.R.string.cancel, okListener)
    .setOnCancelListener(cancelListener)
    .create().show();
  }

  /**
   * Exactly one of play and pause is visible. Pause shows only when it is asked for and the
   * service is on this playlist, so playback of another list leaves play visible here. The buttons
   * are looked up lazily and cached.
   */
  private void updatePlayPauseButtons(boolean showPause)
  {
    showPause = showPause && isPlayingThisPlaylist();
    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null)
    {
      playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null)
    {
      pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }
  }

  private boolean isCachedFilePresent(String fileName)
  {
    // False when there is no cache service or no file name. Otherwise the file at that path must
    // exist.
    return cacheService != null && fileName != null && fileName.length() > 0
      && new File(fileName).exists();
  }

  private boolean isNotLastBadUri(String uri)
  {
    // True when the URI is set and differs from lastBadUri; a null URI always gives false.
    return uri != null && !uri.equals(lastBadUri);
  }

  /**
   * Stores the request, then explains why and opens the system write-settings screen for this app
   * with request code 50, which onActivityResult picks up. Cancel or dismissal clears the pending
   * fields.
   */
  private void requestWriteSettingsPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dlg, int button)
          {
            switch (button)
            {
              case DialogInterface.BUTTON_POSITIVE:
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.lorvivex.freekidssongsoffline"));
                startActivityForResult(intent, 50);
                break;
              default:
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dlg)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
  }

  /**
   * Hands a newly loaded list to the service. With no service list, the new list is set as it is.
   * When the service list matches the playlist field, or is the same playlist as the new one, the
   * player state is copied over before the list is set. A service list that fits neither case is
   * left alone and the method returns.
   */
  private void applyPlaylistToService(Playlist newPlaylist)
  {
    if (audioService != null && newPlaylist != null)
    {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null)
      {
        Playlist.checkConsistency();
        if (!serviceList.matches(playlist))
        {
          if (!serviceList.isSameAs(newPlaylist))
          {
            return;
          }
          // Finds where the playing track sits in the new list. It uses the service list's current
          // index when that entry is the item the service plays; otherwise it searches the new
          // list for that item, then for its URI. Example: the service plays an item the new list
          // holds at 5, so 5 becomes current. An invalid result leaves the new list's index as it
          // is.
          int index = serviceList.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem current = audioService.getCurrentItem();
            if (current != null)
            {
              index = newPlaylist.indexOf(current);
              if (index == -1)
              {
                index = newPlaylist.indexOfUri(current.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index))
          {
            newPlaylist.setCurrentIndex(index);
          }
        }
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.errorCount = 0;
    }
  }

  /**
   * Ignores null or empty text. The single Toast is created on first use and then gets each new
   * text.
   */
  private void showToast(String text)
  {
    if (text != null && text.length() > 0)
    {
      if (toast == null)
      {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null)
      {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * Derives the control colors and tints the bar. With -1, the active color comes from the toolbar
   * theme's control color, and stays unchanged when no toolbar theme is set; any other value is
   * used directly. The inactive color is the theme's inactive form of the active color, or the
   * active color itself without a theme. onCreate passes -1, and onToolbarSwatchReady calls again
   * with the toolbar color.
   */
  private void applyToolbarColors(int swatchColor)
  {
    if (swatchColor == -1)
    {
      int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (toolbarThemeId != 0)
      {
        Context context = ThemeUtils.wrapTheme(this, toolbarThemeId);
        swatchColor = ThemeUtils.getControlColor(context);
        activeColor = swatchColor;
      }
    }
    else
    {
      activeColor = swatchColor;
    }
    inactiveColor = activeColor;
    int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (toolbarThemeId != 0)
    {
      Context context = ThemeUtils.wrapTheme(this, toolbarThemeId);
      inactiveColor = ThemeUtils.getInactiveColor(context, activeColor);
    }

    // Play, pause, prev, next, the title and both times take the active color. Shuffle and repeat
    // start inactive until their update methods tint them for the current mode.
    ImageView playView = (ImageView) findViewById(R.id.play);
    if (playView != null)
    {
      playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView) findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView) findViewById(R.id.track_title);
    if (titleView != null)
    {
      titleView.setTextColor(activeColor);
    }
    TextView timeView = (TextView) findViewById(R.id.time_current);
    if (timeView != null)
    {
      timeView.setTextColor(activeColor);
    }
    ImageView prevView = (ImageView) findViewById(R.id.prev);
    if (prevView != null)
    {
      prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView) findViewById(R.id.next);
    if (nextView != null)
    {
      nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
    if (shuffleView != null)
    {
      shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
    if (repeatView != null)
    {
      repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView) findViewById(R.id.time_total);
    if (totalTimeView != null)
    {
      totalTimeView.setTextColor(activeColor);
    }
  }

  /**
   * Needs mounted external storage and a valid row of our list. Live streams are refused, and so
   * are ringtones on devices without phone service. Otherwise SetRingtoneService receives the
   * item, the playlist folder and the RingtoneManager type. Every failure shows a long toast, and
   * an out-of-range index counts as no selected item.
   */
  private void setAsSoundType(int trackIndex, int soundType)
  {
    String state = Environment.getExternalStorageState();
    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      AudioItem item = null;
      if (playlist != null)
      {
        if (playlist.isValidIndex(trackIndex))
        {
          item = playlist.getItem(trackIndex);
        }
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // getSoundTypeName accepts only the three RingtoneManager types and throws
            // IllegalArgumentException for anything else.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
          }
          else if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
          else
          {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_TYPE", soundType);
            this.startService(intent);
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else
      {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Like setCurrentTimeText and setTrackTitle, it looks the view up once, caches it, and does
   * nothing while the view is absent.
   */
  private void setTotalTimeText(String text)
  {
    if (totalTimeView == null)
    {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null)
    {
      totalTimeView.setText(text);
    }
  }

  /**
   * Marks the index current, takes that row's item from the adapter, hands our list to the service
   * and sends the play action with TRACK_INDEX. Without an item or a service, only the index
   * changes. Clearing trackTitleView makes the next updateControls re-read the title from the
   * service. When the service is not bound yet, the same intent binds it, and the connection
   * callback refreshes the controls.
   */
  private void playTrack(int index)
  {
    if (playlist != null)
    {
      playlist.setCurrentIndex(index);
    }
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(index) : null;
    if (item != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.errorCount = 0;
      audioService.setAutoResume(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null;
      if (!serviceBound)
      {
        serviceBindRequested = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      }
      else
      {
        updateControls();
      }
    }
  }

  private void setCurrentTimeText(String text)
  {
    if (currentTimeView == null)
    {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null)
    {
      currentTimeView.setText(text);
    }
  }

  private static String getEventKey()
  {
    return ("Audio").toLowerCase() + "_event";
  }

  /**
   * Maps the RingtoneManager sound types to display names. Request code 3 must already be turned
   * into TYPE_ALARM before it reaches here.
   */
  private String getSoundTypeName(int soundType)
  {
    String name;
    switch (soundType)
    {
      case RingtoneManager.TYPE_RINGTONE:
        name = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        name = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        name = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return name;
  }

  /**
   * statusText is stored first, so the text is kept and saved even before the title view exists.
   */
  private void setTrackTitle(String text)
  {
    statusText = text;
    if (trackTitleView == null)
    {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null)
    {
      trackTitleView.setText(text);
    }
  }

  /**
   * Asks the playlist manager to rebuild the list from the track resource arrays and to save it to
   * Audio540779_playlist.json afterwards. A base playlist with the name, id, origin and stored
   * modes is placed in the manager's shared slot before the service is started. The result returns
   * as ACTION_PLAYLIST_EXPANDED. The refresh progress starts now, or is queued until the menu
   * exists.
   */
  private void expandPlaylist()
  {
    Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio540779_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio540779/playlist_982379_856181_540779";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = this.getShuffleMode();
    builder.repeatMode = this.getRepeatMode();
    builder.id = this.getClass().getName();
    Playlist basePlaylist = builder.build();
    Audio540779_PlaylistManager.setSharedPlaylist(basePlaylist);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540779_track_files);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540779_track_titles);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540779_track_descriptions);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540779_track_types);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540779_playlist.json");
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    updateRefreshButton();
  }

  /**
   * Binds our list to the adapter, creating the adapter on first use, and scrolls to the row that
   * savePlaybackState stored as listIndex (0 if none). With a playlist and a service, it then
   * handles a pending start: the intent's track, or track 0, plays only when the service is
   * stopped or paused on another list. Example: autoPlayTrack 3 while the service is paused on
   * this list plays nothing, yet the request is still consumed.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null)
    {
      return;
    }
    if (recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(
              new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540779));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null)
      {
        adapter.setPlaylist(playlist);
      }
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (layoutManager != null)
      {
        layoutManager.scrollToPosition(position);
      }
    }
    if (playlist != null && audioService != null)
    {
      if (autoPlayTrack >= 0)
      {
        boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
        {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else
      {
        if (!playFirstTrackPending)
        {
          return;
        }
        boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
        {
          playTrack(0);
        }
      }
      playFirstTrackPending = false;
    }
  }

  /**
   * Shuffle and repeat modes live in this named file, so every activity that opens the same name
   * shares them. The list position is kept in the activity's own preferences instead.
   */
  private SharedPreferences getAppPreferences()
  {
    return getSharedPreferences("com.lorvivex.freekidssongsoffline.AudioActivity",
            Context.MODE_PRIVATE);
  }

  /**
   * The stored name wins, with OFF as the default when nothing is stored. Enum.valueOf throws
   * IllegalArgumentException for a stored name that is no mode. The list and service fallbacks
   * apply only when the preferences object is null.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      repeatMode = Playlist.RepeatMode.valueOf(modeName);
    }
    if (repeatMode == null)
    {
      repeatMode = playlist != null ? playlist.repeatMode
                : (audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF);
    }
    return repeatMode;
  }

  /**
   * Same scheme as getRepeatMode, with the key PLAYLIST_MODE and the default SEQUENTIAL. onClick
   * and onPrepareOptionsMenu take the current mode from here.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getAppPreferences();
    if (prefs != null)
    {
      String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
    }
    if (shuffleMode == null)
    {
      shuffleMode = playlist != null ? playlist.shuffleMode
                : (audioService != null ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
    }
    return shuffleMode;
  }

  /**
   * Stores the first fully visible row as listIndex for refreshAdapter, or 0 when no row is fully
   * visible, together with the list's player state and current index. Nothing is saved without a
   * layout manager, and commit writes synchronously.
   */
  private void savePlaybackState()
  {
    int position;
    SharedPreferences preferences;

    if (layoutManager != null)
    {
      position = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1)
      {
        position = 0;
      }

      preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null)
      {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null)
        {
          editor.putInt("listIndex", position);
          if (playlist != null)
          {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The gate for most UI updates: both sides must exist, and the service's list must be the same
   * playlist as ours. A service playing another list leaves this screen idle.
   */
  private boolean isPlayingThisPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * From API level M on, the user must grant write-settings access; earlier levels are treated as
   * granted.
   */
  private boolean canWriteSettings()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
    {
      return Settings.System.canWrite(this);
    }
    return true;
  }

  /**
   * A missing TelephonyManager counts as phone service; only PHONE_TYPE_NONE counts as having
   * none.
   */
  private boolean hasPhoneService()
  {
    TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Expanding the refresh item's action view shows the progress. When the item does not exist yet,
   * progressPending queues the request for onCreateOptionsMenu.
   */
  private void updateRefreshButton()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(refreshMenuItem);
      progressPending = false;
    }
    else
    {
      progressPending = true;
    }
  }

  /**
   * Collapses the progress view when it exists, and always drops any queued request.
   */
  private void stopRefreshAnimation()
  {
    if (refreshMenuItem != null)
    {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    progressPending = false;
  }

  /**
   * Rebuilds the control bar from the service. The seek bar is looked up on every call because
   * onStop clears it. With no service, or with another list playing, everything resets to 0:00 and
   * no_track with a disabled bar, and the list redraws. Otherwise the bar is enabled and, once
   * prepared, spans the duration in milliseconds: a duration of 180000 and a position of 45000 put
   * the thumb at one quarter.
   */
  private void updateControls()
  {
    seekBar = (SeekBar) findViewById(R.id.seekbar);
    if (seekBar != null)
    {
      if (audioService == null || !isPlayingThisPlaylist())
      {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTitleBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
      else
      {
        seekBar.setEnabled(true);
        if (audioService.isPrepared())
        {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when the view was reset, no text is set, or
          // the text is no_track, so any other title already shown stays.
          if (trackTitleView == null || statusText == null
            || statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }
          int timeMillis = audioService.getPosition();
          if (timeMillis != -1)
          {
            seekBar.setProgress(timeMillis);
            setCurrentTimeText(TimeFormatter.format(timeMillis));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int totalTime = audioService.getDuration();
          setTotalTimeText(totalTime != -1 ? TimeFormatter.format(totalTime) : "0:00");
          if (audioService.isPlaying())
          {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }
        else
        {
          seekBar.setProgress(0);
        }

        // A user drag seeks the service only when it plays this list; the time text follows the
        // thumb either way. Progress changes made by code are ignored.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
          {
            if (fromUser && audioService != null)
            {
              if (isPlayingThisPlaylist())
              {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar)
          {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar)
          {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
      }
    }
  }

  /**
   * Places our list in the manager's shared slot before sending SAVE for
   * Audio540779_playlist.json.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.SAVE", null,
        this, Audio540779_PlaylistManager.class);
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540779_playlist.json");
    Audio540779_PlaylistManager.setSharedPlaylist(playlist);
    startService(intent);
  }

  /**
   * Does nothing before the time view is known. Otherwise it stops the timer and forces the time
   * visible, since a tick may have hidden it.
   */
  void stopTitleBlink()
  {
    if (blinkTimer != null && currentTimeView != null)
    {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Track info opens at its top. */
  void resetTrackInfoScroll()
  {
    trackInfoScrollY = 0;
  }

  /** The lookup has ended, so onSaveInstanceState no longer records one in progress. */
  void clearTrackInfoState()
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
  }

  /**
   * Negative positions are ignored; any other row plays through playTrack.
   */
  @Override
  public final void onTrackClicked(int position)
  {
    if (position < 0)
    {
      return;
    }
    playTrack(position);
    getEventKey();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id names the action and the item id carries the row position, which
   * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound,
   * 4 share. Track info appears only for an existing item, and the ringtone entry only with phone
   * service. Invalid rows get no entries.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if (playlist != null && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (ringtoneEnabled && hasPhoneService())
      {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled)
      {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled)
      {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled)
      {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  /**
   * The title and type labels that the base class uses for analytics events.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Audio540779_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  /**
   * The parent class names come from the activity_000_classes string array.
   */
  @Override
  public String[] getParentClassNamesArray()
  {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    return Audio540779.navigationHelper.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 comes back from the write-settings screen. When the grant now holds and a
   * request is pending, setSoundWithPermission resumes it and moves on to the storage permission;
   * otherwise the pending request is dropped. Every result still reaches the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1)
        {
          setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
        }
      }
      else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands our list to the service and plays its current index, or 0 without a list. Pause and
   * stop send the service's own actions. Every branch needs a view id it recognizes and does
   * nothing for other ids.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.errorCount = 0;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
          startService(intent);
          getEventKey();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (id == R.id.prev)
      {
        // Prev and next go to the service only while it plays this list. Otherwise they just move
        // our list's current index and redraw, so nothing starts playing.
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingThisPlaylist())
        {
          Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null)
        {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        Playlist.ShuffleMode shuffleMode = this.getShuffleMode();
        if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
        {
          this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
        }
        else
        {
          this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (id == R.id.indicator_repeat)
      {
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for each step;
        // shuffle above toggles between its two modes.
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        switch (repeatMode)
        {
          case OFF:
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  /**
   * The item id is the row position and the group id the action; an id of -1 goes to the
   * superclass. Groups 14 and 15 play, 11 downloads then plays, 12 downloads, 13 cancels a
   * download, 16 pauses and 17 stops the current track, 18 restarts from zero, 19 deletes the
   * cached file, 6 shows track info, 1 to 3 set sounds, and 4 shares. Each known group returns
   * true even when its checks fail.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position;
    Intent intent;
    AudioItem item;
    intent = null;
    position = menuItem.getItemId();
    if (position != -1)
    {
      switch (menuItem.getGroupId())
      {
        case 14:
        case 15:
          this.playTrack(position);
          getEventKey();
          getActivityTitleForAnalytics();
          return true;
        case 11:
          if (playlist != null)
          {
            item = playlist.getItem(position);
            // Only downloadable items that are not live streams qualify. The play request carries
            // the row, the playlist id, the manager prefix, the title and a pending reload of the
            // playlist file, and it is wrapped in a PendingIntent handed over with the download.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              // Fresh request codes keep each PendingIntent distinct, because the system returns
              // an existing PendingIntent whose request code and intent match and, with flags 0,
              // keeps its old extras.
              int requestCode = IdGenerator.nextId();
              Playlist pl = playlist;
              String title = item.title;
              Intent playIntent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
              if (pl != null)
              {
                playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_ID", pl.id);
              }
              playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio540779_PlaylistManager.getPrefix());
              if (title != null && !title.isEmpty())
              {
                playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TITLE", title);
              }
              Intent loadIntent = Audio540779_PlaylistManager.createLoadIntent(this, "Audio540779_playlist.json");
              playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              if (pendingIntent != null)
              {
                // A bound cache service takes the request directly. Otherwise the service is
                // started with a DOWNLOAD action carrying the URI, the autoplay flag and the
                // PendingIntent.
                if (cacheService != null)
                {
                  cacheService.download(item.uri, false, true, pendingIntent);
                }
                else
                {
                  Intent downloadIntent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD", null,
                    this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                getEventKey();
                getActivityTitleForAnalytics();
              }
              else
              {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          return true;
        case 12:
          if (playlist != null)
          {
            item = playlist.getItem(position);
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
              if (cacheService != null)
              {
                cacheService.requestDownload(item.uri);
              }
              else
              {
                intent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD", null,
                  this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", item.uri);
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          return true;
        case 13:
          if (playlist != null && cacheService != null)
          {
            item = playlist.getItem(position);
            if (item != null)
            {
              cacheService.cancelDownload(item.uri);
            }
          }
          return true;
        case 16:
          // Pause and stop act only on the current track of the list the service plays; the error
          // count and auto-resume are reset first.
          if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
          return true;
        case 17:
          if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.errorCount = 0;
            audioService.setAutoResume(false);
            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(intent);
          }
          return true;
        case 18:
          if (audioService != null && playlist != null)
          {
            boolean changed = false;
            boolean playThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            // A row that is the service's current track seeks to zero, and its cached progress is
            // reset when the cache is bound. Any other row only gets its cached progress reset,
            // which needs the cache. The list redraws only when something changed.
            if (playThisPlaylist && playlist.isCurrentIndex(position))
            {
              audioService.errorCount = 0;
              audioService.setAutoResume(false);
              audioService.seekTo(0);
              if (cacheService != null)
              {
                cacheService.setProgress(playlist.getItemUri(position), 0);
              }
              changed = true;
            }
            else if (cacheService != null)
            {
              cacheService.setProgress(playlist.getItemUri(position), 0);
              changed = true;
            }

            if (changed)
            {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null)
              {
                adapter.notifyDataSetChanged();
              }
            }
          }
          return true;
        case 19:
          if (playlist != null)
          {
            item = playlist.getItem(position);
            if (item != null)
            {
              if (cacheService != null)
              {
                cacheService.deleteCached(item.uri);
              }
              else
              {
                intent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE", null,
                  this.getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", item.uri);
                startService(intent);
              }
            }
          }
          return true;
        case 6:
          if (playlist != null)
          {
            item = playlist.getItem(position);
            if (item != null)
            {
              item.type.isLiveStream();
              // Set before showDialog(3), because the dialog's prepare step reads this field
              // rather than an argument.
              pendingTrackInfoItem = item;
              showDialog(3);
            }
          }
          return true;
        case 1:
          if (ringtoneEnabled)
          {
            // The write-settings grant comes first; once it holds, setSoundWithPermission checks
            // storage. Both steps carry the same request code, so each can resume the other.
            if (canWriteSettings())
            {
              setSoundWithPermission(1, position);
            }
            else
            {
              requestWriteSettingsPermission(1, position);
            }
          }
          return true;
        case 2:
          if (notificationEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(2, position);
            }
            else
            {
              requestWriteSettingsPermission(2, position);
            }
          }
          return true;
        case 3:
          if (alarmEnabled)
          {
            if (canWriteSettings())
            {
              setSoundWithPermission(3, position);
            }
            else
            {
              requestWriteSettingsPermission(3, position);
            }
          }
          return true;
        case 4:
          if (shareEnabled)
          {
            String shareText;
            if (playlist != null)
            {
              item = playlist.getItem(position);
              if (item != null)
              {
                // Uses the row's tag text or, when that is empty, the app name wrapped in
                // R.string.listening_to, and sends it as plain text.
                shareText = this.buildNowPlayingText(item);
                if (shareText.length() == 0)
                {
                  shareText = this.getString(R.string.listening_to, AppNames.getName(this, this.shareSubjectId));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null)
            {
              this.startActivity(intent);
              return true;
            }
          }
          return true;
        default:
          return super.onContextItemSelected(menuItem);
      }
    }
    else
    {
      return super.onContextItemSelected(menuItem);
    }
  }

  /**
   * Sets up the controls and the list, restores saved state, then decides how the playlist
   * arrives. No request is made while the manager is already loading or expanding. An expandable
   * list loads from file, and a fixed list is built from resource arrays at once. The services are
   * bound later, in onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio540779_activity_title);
    // The controls live in the music_controls layout inflated into this stub, so the stub must be
    // inflated before the buttons are looked up.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    View view;
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // The inflated controls keep the id from their own layout.
      stub.setInflatedId(View.NO_ID);
      view = stub.inflate();
      if (view == null)
      {
        stub.setVisibility(View.GONE);
      }
    }

    if (playButton == null)
    {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null)
    {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null)
    {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this);
    }

    view = findViewById(R.id.prev);
    if (view != null)
    {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.next);
    if (view != null)
    {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.indicator_shuffle);
    if (view != null)
    {
      view.setOnClickListener(this);
    }

    view = findViewById(R.id.indicator_repeat);
    if (view != null)
    {
      view.setOnClickListener(this);
    }

    // R.id.recycler must exist; it is used without a null check.
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    if (shareSubjectId == -1)
    {
      shareSubjectId = AppNames.getNameIndex(this);
    }
    boolean trackInfoPending = false;
    if (savedInstanceState != null)
    {
      // The keys match those written by onSaveInstanceState; a restored pending item means a
      // lookup was cut off.
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadUri = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoPending = pendingTrackInfoItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null)
      {
        setTrackTitle(statusText);
      }

      progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshActionPending = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null)
    {
      // Stays -1 when the launching intent asks for no track.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    playFirstTrackPending = false;

    // While a load or expand is already running, no new request is made. A fresh start still
    // decides whether the refresh item shows, and the progress resumes when the manager is
    // expanding.
    if (Audio540779_PlaylistManager.isLoadingOrExpanding(this))
    {
      if (savedInstanceState == null)
      {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio540779_track_types,
            R.array.Audio540779_track_files);
        refreshActionPending = playlistExpandable;
      }
      if (Audio540779_PlaylistManager.isExpanding(this))
      {
        updateRefreshButton();
      }
    }
    else
    {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio540779_track_types, R.array.Audio540779_track_files);
      if (playlistExpandable)
      {
        refreshActionPending = true;
        // 0 is passed when track-info state was restored.
        loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0);
      }
      else
      {
        // A fixed list: titles, files, descriptions and types come from the resource arrays, the
        // modes from preferences, and the id is this class's name.
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio540779/playlist_982379_856181_540779";
        builder = builder.addTracks(this, R.array.Audio540779_track_files, R.array.Audio540779_track_titles,
          R.array.Audio540779_track_descriptions, R.array.Audio540779_track_types);
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.id = this.getClass().getName();
        this.playlist = builder.build();
        this.refreshAdapter();
      }
    }

    // The hardware volume keys change the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null)
    {
      lastRotation = display.getRotation();
    }
    // Applies theme-derived colors until a toolbar swatch arrives.
    applyToolbarColors(-1);
  }

  /**
   * Managed dialogs. Dialog 2 shows track info and is filled in onPrepareDialog each time it
   * opens; dialog 3 is the progress shown during a lookup. Cancelling dialog 3 stops the task and
   * removes the dialog, so the next showDialog(3) builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
              @Override
              public final void onClick(DialogInterface dialog, int which)
              {
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener()
            {
              @Override
              public final void onCancel(DialogInterface dialog)
              {
                showingTrackInfo = false;
              }
            }).create();

      case 3:
      {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setMessage(getString(R.string.getting_track_info));
        dialog.setIndeterminate(true);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface di)
          {
            if (trackInfoTask != null)
            {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        return dialog;
      }

      default:
        return super.onCreateDialog(id);
    }
  }

  /**
   * The share item always shows as an action with its icon when showShareAction is set, and is
   * removed otherwise. The refresh item is kept only while refreshActionPending. Its reference is
   * stored so progress can be shown, and a request queued before the menu existed is replayed now.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (showShareAction)
    {
      MenuItem item = menu.findItem(R.id.share);
      if (item != null)
      {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (item != null)
        {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    if (refreshActionPending)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (progressPending)
      {
        updateRefreshButton();
      }
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Loads the ad into the content layout again after the base class finishes its delayed load.
   */
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdHelper.loadAd(this, contentAdLayout);
  }

  /**
   * Cancels an unfinished lookup and drops the service reference; unbinding already happened in
   * onStop.
   */
  @Override
  protected void onDestroy()
  {
    if (trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Items handled here return true, except the two shuffle items, which return false so the
   * superclass also sees them. Unknown ids go to the superclass.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled;
    switch (item.getItemId())
    {
      case R.id.goto_current_track:
        // Scrolls only while the service is active on this list; otherwise it reports that there
        // is no current track.
        if (audioService != null && !audioService.isStopped() && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
        {
          layoutManager.scrollToPosition(playlist.getCurrentIndex());
          handled = true;
          break;
        }
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
      {
        // Refresh saves the list position first, then rebuilds the list through the manager.
        savePlaybackState();
        this.expandPlaylist();
        getEventKey();
        getActivityTitleForAnalytics();
        handled = true;
      }
      break;

      case R.id.repeat_mode_all:
        // The repeat items need a list; without one they fall through to the superclass.
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null)
        {
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share:
      {
        String message = "";
        // The share text prefers the service: its now-playing text unless that is no_track, then
        // the URI of a remote item after a space. Example: text "Song" and remote URI u give the
        // listening_to text for "Song" followed by " u". Without a prepared service the current
        // row's tags are used, and an empty result falls back to the app name.
        if (audioService != null && audioService.isPrepared())
        {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0
            && !title.equals(getString(R.string.no_track)))
          {
            message = getString(R.string.listening_to, title);
          }

          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null && audioItem.isRemote())
          {
            if (message.length() > 0)
            {
              message += " ";
            }

            message += audioItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1)
        {
          AudioItem currentItem = playlist.getCurrentItem();
          message = this.buildNowPlayingText(currentItem);
        }

        if (message.length() == 0)
        {
          message = this.getString(R.string.listening_to, AppNames.getName(this, this.shareSubjectId));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        this.startActivity(intent);
        handled = true;
      }
      break;

      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(intent);
        }
        handled = true;
      }
      break;

      default:
        handled = false;
        break;
    }
    return handled ? handled : super.onOptionsItemSelected(item);
  }

  /**
   * Saves the list position on every pause, so refreshAdapter can scroll back to it.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Runs on every showDialog. For dialog 2 it fills title, artist, album, year, stream stats and
   * description. Each section's heading, divider and text show only when its text is non-empty,
   * and the title falls back to track_has_no_title. Nothing is filled unless showingTrackInfo is
   * set and the view exists.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);
    switch (id)
    {
      case 2:
        if (!showingTrackInfo || trackInfoView == null)
        {
          break;
        }
        TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
        if (textView != null)
        {
          textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
            ? trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View headingView = trackInfoView.findViewById(R.id.artist_heading);
        View lineView = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        headingView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.VISIBLE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.VISIBLE);
          }

          if (textView != null)
          {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);
            // The saved scroll is applied by a posted runnable, after layout, and only when the
            // description is shown.
            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
              scroll.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroll.scrollTo(0, trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (headingView != null)
          {
            headingView.setVisibility(View.GONE);
          }

          if (lineView != null)
          {
            lineView.setVisibility(View.GONE);
          }

          if (textView != null)
          {
            textView.setVisibility(View.GONE);
          }
        }

        return;

      case 3:
        // Dialog 3 starts the lookup for pendingTrackInfoItem; with no item it removes itself
        // and tells that no track info can be had.
        final AudioItem item = pendingTrackInfoItem;
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            // A live stream whose URI equals lastBadUri skips the download and shows the
            // item with an empty result.
            if (isNotLastBadUri(item.uri))
            {
              pendingTrackInfoItem = item;
              Downloader downloader = new Downloader(new Audio540779FetchListener(this, item));
              trackInfoTask = downloader;
              downloader.execute(new String[] { item.uri });
              return;
            }
            showTrackInfo(item, DownloadResult.empty());
            return;
          }
          pendingTrackInfoItem = item;
          // Fills the track info dialog from the tags read out of the audio file
          TrackInfoCallback listener = new Audio540779TrackInfoCallback(this, item);
          // Asset paths join the playlist folder and the URI: folder "songs" and URI "a.mp3" give
          // "songs/a.mp3". A null or empty folder uses the URI alone.
          if (item.isAsset())
          {
            AssetInfoTask assetReader = new AssetInfoTask(listener);
            trackInfoTask = assetReader;
            try
            {
              String uri = item.uri;
              String folder = playlist != null ? playlist.folder : null;
              String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
              assetReader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
              return;
            }
            catch (IOException e)
            {
              // An asset that cannot be opened clears the lookup state, and the failure runnable
              // is posted to the main thread.
              e.printStackTrace();
              trackInfoTask = null;
              pendingTrackInfoItem = null;
              if (handler != null)
              {
                handler.post(new Audio540779TrackInfoFetchFailed(this, item));
              }
              return;
            }
          }
          // For other items, FileMetadataTask reads the tags from the URI.
          FileMetadataTask urlReader = new FileMetadataTask(listener);
          trackInfoTask = urlReader;
          urlReader.execute(new String[] { item.uri });
          return;
        }
        if (handler != null)
        {
          handler.post(new Audio540779TrackInfoUnavailable(this));
        }
    }
  }

  /**
   * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu mirrors
   * the preferences rather than the service.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    SubMenu subMenu;
    if (menuItem != null)
    {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        int itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
            ? R.id.shuffle_mode_off
            : R.id.shuffle_mode_on);
        menuItem = subMenu.findItem(itemId);
        if (menuItem != null)
        {
          menuItem.setChecked(true);
        }
      }
    }
    menuItem = menu.findItem(R.id.repeat_mode);
    if (menuItem != null)
    {
      subMenu = menuItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
          case ONE_TRACK:
            itemId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            itemId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem item = subMenu.findItem(itemId);
        if (item != null)
        {
          item.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    // Request codes 1 to 3 map to sound types as in setSoundWithPermission. Only a granted first
    // result sets the sound, using the stored track index.
    switch (requestCode)
    {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
          setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }

    // Cleared after every result, including codes handed to the superclass.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Acts only for expandable lists. It refreshes the ad, then expands again when the manager
   * reports EXPANDED, or reloads a file at most a day old when it reports SAVED. Other statuses
   * change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    if (playlistExpandable)
    {
      AdHelper.refresh();
      PlaylistStatus status = Audio540779_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Marks that the instance is being retained across a configuration change; onPause clears the
   * mark.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * The pending lookup item is parcelled only while it is set. The scroll offset is written only
   * while dialog 2 shows with its view, so onCreate reads 0 when it is missing. Every key must
   * match the one read in onCreate.
   */
  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);
    if (pendingTrackInfoItem != null)
    {
      outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", progressPending);
    outState.putBoolean("NeedRefreshAction", refreshActionPending);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds the player once per start cycle with a START intent and PLAYER_TYPE 0;
   * serviceBindRequested prevents a second bind while one is pending. The cache service binds on
   * every start and is unbound in every onStop. Each receiver registers only when its field is
   * null, matching onStop, which unregisters and nulls it. updateControls then shows the idle
   * state until the service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlaybackMode(this);
    if (!serviceBound && !serviceBindRequested)
    {
      serviceBindRequested = true;
      Intent intent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
      this.bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

    if (audioServiceReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
      {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }

    if (ringtoneReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      if (ringtoneReceiver != null)
      {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter intentFilter = new IntentFilter(Audio540779_PlaylistManager.ACTION_PLAYLIST_LOADED);
      intentFilter.addAction(Audio540779_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
      intentFilter.addAction(Audio540779_PlaylistManager.ACTION_PLAYLIST_SAVED);
      intentFilter.addAction(Audio540779_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
      intentFilter.addAction(Audio540779_PlaylistManager.ACTION_ERROR);
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
      {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }

    updateControls();
  }

  /**
   * Saves an expandable list unless the manager is already saving or expanding, cancels the cache
   * sync, unbinds both services and unregisters the receivers. The seek bar and title view are
   * cleared so the next updateControls finds them afresh, and any refresh progress stops.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Audio540779_PlaylistManager.isSavingOrExpanding(this))
    {
      savePlaylist();
    }
    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    unbindService(cacheConnection);
    // Unbinds once a bind was asked for, connected or not. Both flags are cleared so the next
    // onStart binds again.
    if (serviceBound || serviceBindRequested)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }

    if (audioServiceReceiver != null)
    {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (ringtoneReceiver != null)
    {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  /**
   * The music bar takes the swatch color as its background only when that color is not -1. The
   * control colors always follow the second argument, where -1 makes applyToolbarColors fall back
   * to the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int toolbarColor)
  {
    if (swatchColor != -1)
    {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
      if (musicControls != null)
      {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }

    applyToolbarColors(toolbarColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  /**
   * The layout must hold the recycler and the music_controls stub that onCreate uses.
   */
  @Override
  protected void setContentView()
  {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!"com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        "com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      boolean serviceTakesList;
      Playlist loadedPlaylist;
      Playlist.RepeatMode requestedRepeatMode;
      Playlist.ShuffleMode requestedShuffleMode;
      // serviceTakesList is decided before the activity's list is replaced. It is false with no
      // service, true when the service has no list, true when it holds the same playlist as
      // before, and false when it holds another one.
      if (Audio540779_PlaylistManager.ACTION_PLAYLIST_LOADED.equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null
                  && !audioService.getPlaylist().isSameAs(playlist))
        {
          serviceTakesList = false;
        }
        else
        {
          serviceTakesList = true;
        }
        requestedRepeatMode = getRepeatMode();
        requestedShuffleMode = getShuffleMode();
        // The manager delivers the list through its static shared slot, not through the intent.
        // The stored repeat and shuffle modes override those from the file.
        loadedPlaylist = Audio540779_PlaylistManager.getSharedPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = requestedRepeatMode;
          playlist.shuffleMode = requestedShuffleMode;
          // applyPlaylistToService runs while the playlist field already points to the loaded
          // list. The adapter and icons then refresh, and the list is saved straight back.
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          savePlaylist();
          // A service that had no list, or held our previous list, takes the new one directly with
          // a zero error count.
          if (serviceTakesList)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }

          // The controls refresh, and the blinking resumes when the service is paused on this
          // list.
          updateControls();

          if (audioService != null && isPlayingThisPlaylist()
            && audioService.getPlayerState() == AudioService.PlayerState.Paused)
          {
            if (blinkTimer != null)
            {
              blinkTimer.start();
            }
          }
        }
      }
      else if (Audio540779_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED.equals(action))
      {
        // No saved list could be loaded, so the list is rebuilt from the resource arrays.
        expandPlaylist();
      }
      else if (Audio540779_PlaylistManager.ACTION_PLAYLIST_EXPANDED.equals(action))
      {
        if (audioService == null || audioService.getPlaylist() != null
            && !audioService.getPlaylist().isSameAs(playlist))
        {
          serviceTakesList = false;
        }
        else
        {
          serviceTakesList = true;
        }

        requestedRepeatMode = getRepeatMode();
        requestedShuffleMode = getShuffleMode();
        loadedPlaylist = Audio540779_PlaylistManager.getSharedPlaylist();

        if (loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = requestedRepeatMode;
          playlist.shuffleMode = requestedShuffleMode;
          applyPlaylistToService(playlist);
          refreshAdapter();
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());
          if (serviceTakesList)
          {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
          }
        }

        // The progress stops whether or not a list arrived.
        stopRefreshAnimation();
      }
      else if (Audio540779_PlaylistManager.ACTION_PLAYLIST_SAVED.equals(action))
      {
      }
      else if (Audio540779_PlaylistManager.ACTION_ERROR.equals(action))
      {
        String statusName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // Enum.valueOf throws IllegalArgumentException for an unknown status name. Only
          // ERROR_EXPANDING changes anything: it stops the refresh progress.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
            case ERROR_SAVING:
            case ERROR_LOADING:
              break;
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Updates the controls from the service's broadcasts, and acts only while the service plays this
   * activity's list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      int progress;
      String action = intent.getAction();
      if (isPlayingThisPlaylist())
      {
        if ("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED".equals(action))
        {
          String stateName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.STATE");
          intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
          // Preparing shows pause, the new title and a zeroed bar. Stopped zeroes everything and
          // blanks a shown title. Playing refreshes all controls, and Paused shows play and starts
          // the time blinking. The list redraws after each state change.
          AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
          switch (state)
          {
            case Preparing:
              if (audioService != null)
              {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayPauseButtons(true);
              stopTitleBlink();
              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
            case Stopped:
              if (seekBar == null)
              {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null)
              {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayPauseButtons(false);
              stopTitleBlink();
              if (statusText != null && !statusText.equals(getString(R.string.no_track)))
              {
                setTrackTitle("");
              }

              break;
            case Playing:
              updateControls();
              updatePlayPauseButtons(true);
              stopTitleBlink();
              break;
            case Paused:
              updatePlayPauseButtons(false);
              if (blinkTimer != null)
              {
                blinkTimer.start();
              }

              break;
            default:
              break;
          }

          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null)
          {
            adapter.notifyDataSetChanged();
          }
        }
        else if ("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED".equals(action))
        {
          if (seekBar != null)
          {
            progress = intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.SEEK_POSITION", 0);
            seekBar.setProgress(progress);
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
        else if ("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
        {
          String info = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.NOW_PLAYING_TEXT");
          // Empty text shows no_track. Text that arrives while the service is stopped blanks a
          // shown title instead.
          if (info == null || info.length() == 0)
          {
            info = getString(R.string.no_track);
          }
          else
          {
            if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                && statusText != null && !statusText.equals(getString(R.string.no_track)))
            {
              info = "";
            }
          }
          setTrackTitle(info);
        }
        else if ("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED".equals(action))
        {
        }
        else if ("com.lorvivex.freekidssongsoffline.broadcast.ERROR".equals(action))
        {
          // An error message replaces the title; a missing message leaves it unchanged.
          String errorMessage = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");
          if (errorMessage != null)
          {
            setTrackTitle(errorMessage);
          }
        }
      }
    }
  }

  /**
   * Reconciles each playlist item with its cache record on a background thread and reports whether
   * any record changed; onPostExecute then redraws the list. The loops stop early once the task is
   * cancelled, which onStop requests.
   */
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Set by the cache connection before execute; every field access goes through it.
     */
    Audio540779 activity;

    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist list = this.activity.playlist;
      boolean cacheChanged = false;
      if (list != null && activity.cacheService != null)
      {
        // Connectivity and cache readability are checked once for the whole pass.
        boolean cacheReadable = ConnectivityUtils.isCacheReadable();
        boolean online = ConnectivityUtils.isOnline();
        if (activity.audioService != null)
        {
          boolean isListeningToPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, rows are compared against AudioItem.empty(). The
          // current-track branches below also require isListeningToPlaylist.
          AudioItem currentAudioItem = isListeningToPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              boolean currentTrack = item.isSameTrack(currentAudioItem);
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                // A downloaded record whose file is missing, or whose cache cannot be read, loses
                // its downloaded flag. A record in state DOWNLOADED without the flag gains it when
                // the file exists, and drops to NONE otherwise. Example: flag false, state
                // DOWNLOADED, a readable cache and the file present give markDownloaded(true) and
                // a change.
                if (cacheItem.downloaded)
                {
                  if (!(cacheReadable && activity.isCachedFilePresent(cacheItem.fileName)))
                  {
                    activity.cacheService.markDownloaded(uri, false);
                    cacheChanged = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.cacheService.markDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  cacheChanged = true;
                }

                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items are requested again when online, if downloadable and not live
                // streams. PLAYING or STREAMING records that are not the service's current track
                // on this list become STOPPED.
                if (online && cacheState == CacheItem.CacheState.QUEUED)
                {
                  if (item.isDownloadable() && !item.type.isLiveStream())
                  {
                    activity.cacheService.requestDownload(item.uri);
                  }
                }
                else if ((cacheState == CacheItem.CacheState.PLAYING
                  || cacheState == CacheItem.CacheState.STREAMING)
                  && (!isListeningToPlaylist || !currentTrack))
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  cacheChanged = true;
                }
              }

              // The service's current track is marked STREAMING or PLAYING while it plays, and
              // PAUSED while paused; in any other state its record is left as it is.
              if (isListeningToPlaylist && currentTrack)
              {
                if (activity.audioService.isPlaying())
                {
                  if (activity.audioService.isStreaming())
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  cacheChanged = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  cacheChanged = true;
                }
              }
            }
          }
        }
        else
        {
          // Without a service only the downloaded flags are checked, by the same rules as above;
          // records that need no change skip the change mark through continue.
          int count = activity.playlist.size();
          cacheChanged = false;
          for (int i = 0; i < count && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null)
            {
              String uri = item.uri;
              if (activity.cacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.cacheService.getItem(uri);
                if (cacheItem.downloaded)
                {
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    continue;
                  }
                  activity.cacheService.markDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                  {
                    continue;
                  }
                  if (cacheReadable && activity.isCachedFilePresent(cacheItem.fileName))
                  {
                    activity.cacheService.markDownloaded(uri, true);
                  }
                  else
                  {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                cacheChanged = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService service = activity.cacheService;
      }

      // Boxed for the untyped AsyncTask; onPostExecute unboxes it.
      return new Boolean(cacheChanged);
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean cacheChanged = (Boolean) result;
      // A cancelled task or a missing list view leaves the adapter alone.
      if (!this.isCancelled() && cacheChanged && activity.recyclerView != null)
      {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null)
        {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
