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
 * Screen that lists one playlist, drives the bound AudioService with start intents, and routes
 * per-track context actions (sounds, sharing, caching, track info). The service may be playing a
 * different playlist, so most controls first check isPlayingPlaylist().
 */
public class Audio542429 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

  // Cache service interface
  private AudioCacheApi cacheApi;

  private static boolean enabled = true;

  // Index of this activity's name in the app names array
  int appNameIndex = -1;

  // Only used while waiting for WRITE_SETTINGS and WRITE_EXTERNAL_STORAGE
  private int pendingIndex = -1;
  /**
   * Together with pendingIndex, remembers a "set as sound" request across the WRITE_SETTINGS
   * screen and the storage permission dialog. Type 1, 2 and 3 mean ringtone, notification and
   * alarm, and the same number is the permission request code; -1 means nothing is pending.
   */
  private int pendingType = -1;

  // Parent checker
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

  // AudioService
  private AudioService audioService;

  // Preferences
  private static final String PREFERENCES_NAME =
      "com.lorvivex.freekidssongsoffline.AudioActivity";
  private static final String PLAYLIST_MODE_NAME = "PLAYLIST_MODE";
  private static final String REPEAT_MODE_NAME = "REPEAT_MODE";

  // Current playlist
  private Playlist currentPlaylist;

  // Playback mode
  private PlaybackMode playbackMode = PlaybackMode.STREAM;

  // Toolbar color
  private int toolbarColor;

  // Status Text
  private String statusText;

  // Player controls
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  // Toast
  private Toast toast = null;
  
  // Colors
  private int mainColor = 0xdfffffff;
  private int indicatorColor = mainColor;
  
  // Broadcast receivers
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;

  // List container
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Service bindings
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private boolean cacheBound;

  // Per-list features
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;

  // Refresh button
  private boolean expandable;
  private MenuItem refreshItem;

  // Set to true when the activity is retained for a configuration change
  private boolean retaining;

  // Blinker
  private boolean blinkOn = false;

  /**
   * Each tick shows the value of blinkOn, then flips it. blinkOn starts false, so the first tick
   * hides the current time and the next one shows it again.
   */
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        if (blinkOn) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        blinkOn = !blinkOn;
      }
    }
  });

  // Control tasks
  private final Handler handler = new Handler();

  // Progress animation
  private boolean startProgressWhenReady;
  private boolean needRefresh;
  
  // State
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  // Track info
  boolean showingTrackInfo;
  volatile String lastBadUri;
  private View trackInfoView;
  TrackInfoTask infoTask;
  AudioItem pendingTrack;

  // Orientation change
  private int lastRotation = -1;
  
  // Sync task
  private CacheSyncTask cacheSyncTask;

  // Play from start flag
  private boolean playFromStart;

  // Track in list to auto-play after list has been expanded
  private int autoPlayTrack = -1;

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection serviceConnection = new ServiceConnection() {

    // Controls are refreshed first so they reflect the service before the playlist is reconciled.
    // isPlayingPlaylist() is false until the lists match, so the pause blink only starts when this
    // list is already the one being played.
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {

      // Get a reference to the Service object
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;
      
      // Update controls
      refreshControls();

      if (audioService != null) {
        if (isPlayingPlaylist()) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkTimer != null) {
              blinkTimer.start();
          }
        }
      }

      // Update playlist
      if (currentPlaylist != null && audioService != null) {
        Playlist serviceList = audioService.getPlaylist();
        // When the service has no list, this list is handed over with playWhenLoaded false, so
        // nothing starts by itself. When the service holds the same list, this activity adopts the
        // service's instance so that both share the current index and state. A different list in
        // the service is left untouched.
        if (serviceList == null || serviceList.size() == 0) {
          // Service has no playlist
          // Load the current one
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;
          audioService.setPlayWhenLoaded(false);
        } else {
          // Playlist exists
          if (currentPlaylist.isSameAs(serviceList) == true) {
            // It should be the current one - it was loaded by the
            // playlist manager
            currentPlaylist = serviceList;
            audioService.startPosition = 0;
            audioService.setPlayWhenLoaded(false);
            // See if the recycler view has a playlist
            PlaylistAdapter recyclerAdapter =
                (PlaylistAdapter) recyclerView.getAdapter();
            if (recyclerAdapter != null) {
              recyclerAdapter.setPlaylist(serviceList);
            }
          }
        }
        // A track from the launching intent wins over playFromStart. Both flags are cleared
        // afterwards so neither fires again on a later bind.
        if (autoPlayTrack >= 0) {
          // Play from the track in the intent
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          playFromStart = false;
        } else if (playFromStart) {
          playTrack(0);
          playFromStart = false;
        }
      }

      // Set states
      updateShuffleIcon(getShuffleMode());
      updateRepeatIcon(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
    
  };

  /** Defines callbacks for service binding, passed to bindService() */
  private ServiceConnection cacheConnection = new ServiceConnection() {

      // The switch comes before the merge, so the entries of the per-activity cache file are
      // merged into the file just switched to.
      @Override
      public void onServiceConnected(ComponentName className, IBinder service) {

        // Get a reference to the Service object
        AudioCacheService cache =
            (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheService = cache;
        cacheBound = true;

        // Copy and delete old items
        cache.switchCache("audio_cache.dat");
        cache.mergeAndDelete("Audio542429_cache.dat");
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = Audio542429.this;
        cacheSyncTask.execute();
      }

      @Override
      public void onServiceDisconnected(ComponentName name) {
        cacheBound = false;
        cacheService = null;
      }
      
    };

  // Cache service
  private AudioCacheService cacheService;
  
  /**
   * Runnable that updates the elapsed time.
   */
  private Runnable progressRunnable = new Runnable() {

    @Override
    public void run() {
        // Reposts itself every 1000 ms, but only while the service is playing, so the loop ends on
        // pause or stop and is restarted from refreshControls().
        if (audioService != null) {
        if (seekBar != null) {
          // Get current progress
          int progress = audioService.getPosition();
          // -1 means the position is unknown; the label then shows 0:00.
          if (progress != -1) {
            seekBar.setProgress(progress);
            setCurrentTime(TimeFormatter.format(progress));
          } else {
            seekBar.setProgress(progress);
            setCurrentTime("0:00");
          }

          // If still playing, repost progress message
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };

  // Returns 'now playing' text
  private String getNowPlayingText(AudioItem item) {
    // Builds "title (album, artist, year)" with only the parts that are present. For example,
    // title "Song", album "Hits", no artist and year "1999" gives "Song (Hits, 1999)". A web link
    // item gets " " plus its uri appended.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean haveAlbum = (album != null && album.length() > 0);
        boolean haveArtist = (artist != null && artist.length() > 0);
        boolean haveYear = (year != null && year.length() > 0);
        if (haveAlbum || haveArtist || haveYear) {
          title += " (";
          if (haveAlbum) {
            title += album;
            if (haveArtist) {
              title += ", " + artist;
            }
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveArtist) {
            title += artist;
            if (haveYear) {
              title += ", " + year;
            }
          } else if (haveYear) {
            title += year;
          }
          title += ")";
        }
        text = title;
        if (item.isRemote()) {
          if (text.length() > 0) {
            text += " ";
          }
          text += item.uri;
        }
      } else {
        // No title
        String fileName = item.uri;
        if (fileName != null && fileName.length() > 0) {
          text = item.uri;
        }
      }
    }
    // A non-empty text is wrapped in R.string.listening_to.
    return text.length() > 0 ? getString(R.string.listening_to, text) : text;
  }

  // Checks storage permission, then sets the selected track as a sound
  private void startSetSound(int type, int index) {
    // The request is recorded before any dialog opens, because the permission callbacks only
    // receive the request code and read the index from here.
    pendingType = type;
    pendingIndex = index;

    // Verify permissions before starting
    if (ContextCompat.checkSelfPermission(
        this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
            PackageManager.PERMISSION_GRANTED) {
      // Want access to the file
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // The rationale dialog only asks for the permission on OK. Cancel, back or an outside
        // touch all clear the pending request.
        showConfirmDialog(
            getString(R.string.file_save_permission_request),
            // Clicked on OK or Cancel
            new DialogInterface.OnClickListener() {

              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Audio542429.this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        pendingType);
                    return;
                  case DialogInterface.BUTTON_NEGATIVE:
                  default:
                    pendingType = -1;
                    pendingIndex = -1;
                    return;
                }
              }
            },

            // Dismissed dialog
            new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
              }
            });
      } else {
        // No reason to explain
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            type);
      }
    } else {
      // In-app permission was granted
      switch (type) {
        // Types other than 1 to 3 set nothing, but the pending request is still cleared below.
        case 1:
          setAsSound(index, RingtoneManager.TYPE_RINGTONE);
          break;

        case 2:
          setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case 3:
          setAsSound(index, RingtoneManager.TYPE_ALARM);
          break;
      }
      // The request is cleared only in the granted path. In the request paths it stays set until
      // onRequestPermissionsResult runs.
      pendingType = -1;
      pendingIndex = -1;
    }
  }

  // Loads a playlist
  private void loadPlaylist(long maxAge) {
    // Start an intent to load the list from a file
    Intent intent = new Intent(
        "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.action.LOAD", null,
        this, Audio542429_PlaylistManager.class);
      // The manager loads this file. maxAge is in milliseconds, and onCreate
      // passes 0 while track info is showing or pending.
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
          "Audio542429_playlist.json");

    // If playlist expired, ignore it
    intent.putExtra(
        "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

    // Start the service
    startService(intent);
  }

  // Fills in the track info fields and shows the track info dialog
  private void showTrackInfo(final AudioItem item,
      final DownloadResult result) {

    // Closes the "getting track info" progress dialog before the result dialog opens.
    removeDialog(3);

    final String streamInfo;
    // Stream statistics are shown only for a non-empty download result; otherwise the stream
    // section stays empty and is hidden.
    if (result != null && result != DownloadResult.empty()) {
      final String newLine = System.getProperty("line.separator");

      // A stream's current song goes under the item title after a blank line, for example "Radio"
      // + newline + newline + "Song".
      trackInfoTitle = result.getDescription().length() > 0 ?
        item.title + newLine + newLine + result.getDescription() :
          item.title;

      streamInfo =
          getString(
              result.status != 0 ?
                  R.string.metadata_status_online :
                    R.string.metadata_status_offline) + newLine +
        getString(
          R.string.metadata_current_listeners,
          result.currentListeners, result.uniqueListeners)
        + newLine +
        getString(
          R.string.metadata_peak_listeners,
          result.peakListeners)
        + newLine +
        getString(
          R.string.metadata_max_listeners,
          result.maxListeners)
        + newLine +
        getString(
          R.string.metadata_bitrate,
          result.bitrate);
    } else {
      trackInfoTitle = item.title;
      streamInfo = "";
    }
    trackInfoShoutcast = streamInfo;
    // Artist, album and year are blanked, so onPrepareDialog hides those rows for every track
    // shown here.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(2);
    isNotLastBadUri(item.uri);
  }

  // Shows a track info popup
  void showTrackInfoPost(final AudioItem item,
      final DownloadResult result) {

    // Done with this
    infoTask = null;
    pendingTrack = null;
    // Posting through the handler created with the activity runs showTrackInfo on the activity's
    // thread, whichever thread finished the task.
    if (handler != null) {
      // Show the dialog
      handler.post(new Runnable() {
        @Override
        public void run() {
          showTrackInfo(item, result);
        }
      });
    }
  }

  // Updates the shuffle indicator icon
  private void updateShuffleIcon(Playlist.ShuffleMode mode) {
    ImageButton indicator = (ImageButton)
        findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch (mode) {
        // Shuffle only recolors the button and keeps its current drawable. The other modes also
        // reset the icon and use the dimmer indicator color.
        case SHUFFLE:
          indicator.setColorFilter(mainColor,
              PorterDuff.Mode.SRC_IN);
          break;

        case SEQUENTIAL:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Sets new shuffle mode and notifies the user
  private void setShuffleMode(Playlist.ShuffleMode newMode,
      String toastString) {

    // Update current playlist
    if (currentPlaylist != null) {
      // Both this list and the service's list get the new mode; they can be one shared instance
      // after onServiceConnected.
      currentPlaylist.shuffleMode = newMode;
      if (newMode == Playlist.ShuffleMode.SHUFFLE) {
        currentPlaylist.shuffle();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
    // Get audio service's list
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      serviceList.shuffleMode = newMode;
      // The service list is shuffled again only when its order differs from this list. When both
      // are the same instance, the shuffle above already applied and hasSameOrder stops a second
      // shuffle.
      if (newMode == Playlist.ShuffleMode.SHUFFLE &&
          (currentPlaylist == null ||
          !serviceList.hasSameOrder(currentPlaylist))) {
        // Order is different; shuffle again
        serviceList.shuffle();
      }
    }

    // Update the shuffle mode indicator
    updateShuffleIcon(newMode);

    // Save as default
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE_NAME, newMode.name());
        // commit() writes synchronously, so getShuffleMode() reads the new value right away.
        editor.commit();
      }
    }

    // Notify user
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  // Updates the repeat indicator icon
  private void updateRepeatIcon(Playlist.RepeatMode mode) {
    ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch (mode) {
        case ONE_TRACK:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(mainColor,
              PorterDuff.Mode.SRC_IN);
          break;

        case ALL_TRACKS:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(
            ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(mainColor,
              PorterDuff.Mode.SRC_IN);
          break;

        case OFF:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;

        default:
          indicator.setImageDrawable(
            getResources().getDrawable(
              R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(indicatorColor,
              PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }

  // Sets the new repeat mode and notifies the user
  private void setRepeatMode(Playlist.RepeatMode newMode,
      String toastString) {

    // Update current playlist
    if (audioService != null) {
      // The service is updated first so a track ending right now follows the new mode. The mode is
      // then stored as the default for the next list built here.
      audioService.setRepeatMode(newMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = newMode;
    }

    // Update the repeat mode indicator
    updateRepeatIcon(newMode);

    // Save as default
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(REPEAT_MODE_NAME, newMode.name());
        editor.commit();
      }
    }

    // Notify user
    if (toastString != null && toastString.length() > 0) {
      showToast(toastString);
    }
  }

  // Shows a confirmation dialog
  private void showConfirmDialog(String message,
      DialogInterface.OnClickListener buttonClickListener,
      DialogInterface.OnCancelListener cancelListener) {
    // One listener serves both buttons and tells them apart by `which`. The cancel listener covers
    // back and outside touches, where no button is pressed.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok,
        buttonClickListener)
        .setNegativeButton(android.R.string.cancel,
          buttonClickListener)
          .setOnCancelListener(cancelListener)
          .create()
          .show();
  }

  // Shows the play or pause buttons
  private void updatePlayButtons(boolean isPlaying) {
    // Pause shows only when the service plays and is playing this list; in every other case Play
    // shows. The buttons are looked up lazily because onStop does not clear them.
    boolean showPause = isPlaying && isPlayingPlaylist();

    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (showPause) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (showPause) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Returns true if the cached file exists on storage
  private boolean cachedFileExists(String fileName) {
    // False when the cache service is not bound or the name is null or empty.
    return cacheService != null && fileName != null && fileName.length() > 0 &&
        new File(fileName).exists();
  }

  // Returns true if the uri is new
  private boolean isNotLastBadUri(String uri) {
    // lastBadUri holds the last uri whose page gave no usable info. A null uri counts as not new.
    return uri != null && !uri.equals(lastBadUri);
  }

  // Starts the settings permission request sequence
  private void requestWriteSettings(final int type, final int index) {
    // Remember the pending action
    pendingType = type;
    pendingIndex = index;

    // Build the dialog message
    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      // Clicked on OK or Cancel
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              // User clicked OK
              Intent intent = new Intent(
                  Settings.ACTION_MANAGE_WRITE_SETTINGS);
              intent.setData(Uri.parse(
                  "package:com.lorvivex.freekidssongsoffline"));
              // Request code 50 is matched in onActivityResult, where the pending sound request is
              // resumed or dropped.
              startActivityForResult(intent, 50);
              return;
            case DialogInterface.BUTTON_NEGATIVE:
              // User clicked Cancel
            default:
              // Canceled
              pendingType = -1;
              pendingIndex = -1;
              return;
          }
        }
      },

      // Canceled dialog
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          pendingType = -1;
          pendingIndex = -1;
        }
      });
  }

  // Shows a toast
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      // One Toast is reused, so rapid taps replace its text instead of queueing several toasts.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  // Applies the color theme
  private void applyTheme(int color) {
    // Set the main color
    if (color == -1) {
      // -1 means "derive from the toolbar theme". If that attribute is 0, mainColor keeps its
      // previous value, which starts as 0xdfffffff.
      int  darkBase =
          ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (darkBase != 0) {
        mainColor = ThemeUtils.getControlColor(
            ThemeUtils.wrapTheme(this, darkBase));
      }
    } else {
      mainColor = color;
    }
    // Shuffle and repeat indicators use a dimmer variant of mainColor for their "off" state; the
    // ON states recolor them with mainColor.
    indicatorColor = mainColor;
    int  darkBase =
        ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (darkBase != 0) {
      indicatorColor =
          ThemeUtils.getInactiveColor(
              ThemeUtils.wrapTheme(this, darkBase), mainColor);
    }

    // Set control colors
    ImageView imageView = (ImageView) findViewById(R.id.play);
    if (imageView != null) {
      imageView.setColorFilter(mainColor,
          PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.pause);
    if (imageView != null) {
      imageView.setColorFilter(mainColor,
          PorterDuff.Mode.SRC_IN);
    }
    TextView textView = (TextView) findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    textView = (TextView) findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
    imageView = (ImageView) findViewById(R.id.prev);
    if (imageView != null) {
      imageView.setColorFilter(mainColor,
          PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView) findViewById(R.id.next);
    if (imageView != null) {
      imageView.setColorFilter(mainColor,
          PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)
        findViewById(R.id.indicator_shuffle);
    if (imageView != null) {
      imageView.setColorFilter(indicatorColor,
          PorterDuff.Mode.SRC_IN);
    }
    imageView = (ImageView)
        findViewById(R.id.indicator_repeat);
    if (imageView != null) {
      imageView.setColorFilter(indicatorColor,
          PorterDuff.Mode.SRC_IN);
    }
    textView = (TextView) findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(mainColor);
    }
  }

  // Asks the ringtone service to set the selected track as the given sound type
  private void setAsSound(int index, int type) {
    // Make sure external storage is available
    String state = Environment.getExternalStorageState();
    // Checks run in this order: storage mounted, a playlist exists, the index is valid, the item
    // is not a live stream, and ringtones only on a phone. Each failure shows a long toast and
    // sends nothing.
    if (Environment.MEDIA_MOUNTED.equals(state)) {
      // Get the current playlist
      AudioItem item = null;
      Playlist playlist = currentPlaylist;
      if (playlist != null) {
        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }
        if (item != null) {
          // If this is a live stream, don't do anything
          if (item.type.isLiveStream()) {
            // getSoundTypeName throws for any value other than the three RingtoneManager types.
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
          }
          // If not on cellular, don't allow ringtone to be set
          if (!isCellularDevice() &&
              type == RingtoneManager.TYPE_RINGTONE) {
            // Same rule as onCreateTrackContextMenu, which only offers the ringtone entry on
            // phones.
            Toast.makeText(this,
                R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          // Send an intent to the ringtone service
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_ITEM",
              item);
          intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_FOLDER",
              currentPlaylist.folder);
          intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_TYPE",
              type);
          startService(intent);
        } else {
          Toast.makeText(this,
              R.string.error_could_not_get_selected_item,
              Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this,
            R.string.error_no_playlist,
            Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage,
              getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }
  }

  // Sets the total time string
  private void setTotalTime(String time) {
    if (totalTimeView == null) {
      totalTimeView = (TextView) findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }
  
  // Plays the selected item
  private void playTrack(int listIndex) {
    // Set the index
    if (currentPlaylist != null) {
      // The index is stored in the list before the service gets it, so the service and the row
      // highlight agree on the current track.
      currentPlaylist.setCurrentIndex(listIndex);
    }
    // Get the item to play
    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      // The item is taken from the adapter rather than the playlist. With no adapter yet, nothing
      // plays.
      item = adapter.getItem(listIndex);
    }

    // Play it
    if (item != null) {
      if (audioService != null) {
        // Set the service's playlist
        audioService.setPlaylist(currentPlaylist);
        audioService.startPosition = 0;
        // playWhenLoaded stays false because the explicit play intent below starts the track.
        audioService.setPlayWhenLoaded(false);

        // Play this track
        Intent intent = new Intent(
            audioService.getPlayAction(),
            null,
            this,
            audioService.getClass());
        intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX",
            listIndex);
        startService(intent);

        // Force an update to be sure
        titleView = null;

        // Bind the service to update the controls
        if (serviceBound == false) {
          // titleView was cleared above, which makes refreshControls() read the title from the
          // service again. Binding is requested only once; an existing binding just refreshes.
          bindRequested = true;
          bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        } else {
          refreshControls();
        }
      }
    }
  }

  // Sets the current time string
  private void setCurrentTime(String time) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  // Returns the analytics event name
  private static String getAnalyticsEvent() {
    // Always returns "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  // Returns a string representation of the given type
  private String getSoundTypeName(int type) {
    String name;
    switch (type) {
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
        // Callers pass only RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        throw new IllegalArgumentException(
            "Invalid type: " + type);
    }
    return name;
  }

  // Hands a loaded playlist to the audio service, keeping its current track
  private void applyPlaylist(Playlist playlist) {
    // Callers assign currentPlaylist before calling, so the contentEquals check compares the
    // service list with the newly loaded list. Without a service list, the new list is handed over
    // directly.
    if (audioService != null && playlist != null) {
      Playlist serviceList = audioService.getPlaylist();
      if (serviceList != null) {
        Playlist.checkConsistency();
        if (!serviceList.matches(currentPlaylist)) {
          // The service is playing some other list, which is left alone.
          if (!serviceList.isSameAs(playlist)) {
            return;
          }
          // Find the service's current track in the new list
          int index = serviceList.getCurrentIndex();
          // The service's index is reused when it still points at the playing item, which assumes
          // the new list keeps the same order. Otherwise the item is searched by identity, then by
          // uri. -1 means it was not found and the current index stays as loaded.
          if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
              audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = playlist.indexOf(current);
              if (index == -1) {
                index = playlist.indexOfUri(current.uri);
              }
            } else {
              index = -1;
            }
          }
          if (playlist.isValidIndex(index)) {
            playlist.setCurrentIndex(index);
          }
        }
        // The new list takes the service's player state so rows show the right play or pause
        // state. startPosition 0 keeps the service from resuming at an old offset.
        playlist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
    }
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
    return getString(R.string.Audio542429_activity_title);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
    // Return from the WRITE_SETTINGS screen. On grant, startSetSound may still ask for storage
    // access; on refusal the pending request is dropped.
    case 50:
      // User returning from settings screen for WRITE_SETTINGS permission
      if (canWriteSettings()) {
        // Start the pending action
        if (pendingType != -1 && pendingIndex != -1) {
          startSetSound(pendingType, pendingIndex);
        }
      } else {
        // Permission not granted; cancel
        pendingType = -1;
        pendingIndex = -1;
      }
      break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Player controls clicked
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          // Set the service's playlist
          audioService.setPlaylist(currentPlaylist);
          audioService.startPosition = 0;

          // Start audio service and play
          Intent intent = new Intent(
              audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          // Starts at the list's current track, or 0 without a list. Player type 0 is the value
          // used for every play intent in this activity.
          intent.putExtra(
              "com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX",
              currentPlaylist != null ?
                  currentPlaylist.getCurrentIndex() : 0);
          intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
          startService(intent);

          // Record this user action
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
        }
      } else if (id == R.id.pause) {
        if (audioService != null) {
          // Start audio service and send pause command
          Intent intent = new Intent(
              audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.stop) {
        if (audioService != null) {
          // Start audio service and send stop command
          Intent intent = new Intent(
              audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      } else if (id == R.id.prev) {
        // While the service plays this list, prev and next go to the service; otherwise they only
        // move this list's selection and redraw the rows.
        if (isPlayingPlaylist()) {
          // Start audio service and send previous command
          Intent intent = new Intent(
              audioService.getPrevAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        } else if (currentPlaylist != null) {
          currentPlaylist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.next) {
        if (isPlayingPlaylist()) {
          // Start audio service and send next command
          Intent intent = new Intent(
              audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        } else if (currentPlaylist != null) {
          currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if (id == R.id.indicator_shuffle) {
        // Any mode other than SEQUENTIAL toggles to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(
              Playlist.ShuffleMode.SHUFFLE,
              getString(R.string.audio_shuffle_is_on));
        } else {
          setShuffleMode(
              Playlist.ShuffleMode.SEQUENTIAL,
              getString(R.string.audio_shuffle_is_off));
        }
      } else if (id == R.id.indicator_repeat) {
        Playlist.RepeatMode current = getRepeatMode();
        // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
        switch (current) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                getString(R.string.repeating_current_song));
            break;
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                getString(R.string.repeating_all_songs));
            break;
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF,
                getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }

  // Handles clicks on the track context menu
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    boolean processed = false;

    // Get the index
    int index = item.getItemId();
    // The item id is the track index and the group id is the action. Groups 1 to 4 and 6 come from
    // onCreateTrackContextMenu.
    if (index != -1) {
      // Every known group counts as handled
      processed = true;
      Intent intent;
      switch (item.getGroupId()) {

      // Get track information
      case 6: {
        if (currentPlaylist != null) {
          // Get the selected item
          final AudioItem track =
              currentPlaylist.getItem(index);
          if (track != null) {
            track.type.isLiveStream();
            pendingTrack = track;
            // showDialog(3) triggers onPrepareDialog(3), which starts the info task for
            // pendingTrack.
            showDialog(3);
          }
        }
        break;
      }

      // Set ringtone
      case 1:
        if (ringtoneEnabled) {
          // See if we have permission
          if (canWriteSettings()) {
            // WRITE_SETTINGS is checked first; the storage permission is checked inside
            // startSetSound.
            startSetSound(1, index);
          } else {
            // Ask for permission
            requestWriteSettings(1, index);
          }
        }
        break;

      // Set notification sound
      case 2:
        if (notificationEnabled) {
          // See if we have permission
          if (canWriteSettings()) {
            startSetSound(2, index);
          } else {
            // Ask for permission
            requestWriteSettings(2, index);
          }
        }
        break;

      // Set alarm
      case 3:
        if (alarmEnabled) {
          // See if we have permission
          if (canWriteSettings()) {
            startSetSound(3, index);
          } else {
            // Ask for permission
            requestWriteSettings(3, index);
          }
        }
        break;

      // Share now playing
      case 4:
        if (shareEnabled) {
          intent = null;
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(index);
            if (audioItem != null) {
              // Create intent with now playing info from selected item
              String nowPlaying = getNowPlayingText(audioItem);
              // Fallback text names the app when the item text is empty.
              if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    AppNames.getName(this, appNameIndex));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            } else {
              Toast.makeText(this,
                  R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (intent != null) {
            startActivity(intent);
          }
        }
        break;

      // Download, play when complete
      case 11: {
        if (currentPlaylist != null) {
          // Get the selected item
          final AudioItem track =
              currentPlaylist.getItem(index);

          if (track != null) {
            // Cache and play it, if possible
            if (track.isDownloadable() &&
                !track.type.isLiveStream()) {

              // Request code of the play intent
              int requestCode = IdGenerator.nextId();

              // Each play intent and playlist load intent gets a fresh request code from
              // IdGenerator. With the same code and an equal intent, PendingIntent.getService
              // returns the existing one, and an earlier queued download would lose its own play
              // target.
              Playlist playlist = currentPlaylist;
              String title = track.title;

              // Intent that plays this item when download is finished
              intent =
                  new  Intent(
                      "com.lorvivex.freekidssongsoffline.audio.action.PLAY", null, this, AudioService.class);

              // Tell this intent to play the selected item
              intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", index);
              intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_ID", playlist.id);
              }

              // Tell intent which playlist this belongs to
              intent.putExtra(
                  "com.lorvivex.freekidssongsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                  Audio542429_PlaylistManager.getActionPrefix());

              // Set the track's title
              if (title != null && !title.isEmpty()) {
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TITLE", title);
              }

              // Load this playlist after download
              Intent playlistLoadIntent = Audio542429_PlaylistManager.createLoadIntent(this, "Audio542429_playlist.json");

              // Send the intent to the audio service
              intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(),
                      playlistLoadIntent, 0));

              // Pending intent that starts playback
              PendingIntent onDownloaded =
                  PendingIntent.getService(this, requestCode, intent, 0);

              // Add it to the queue
              if (onDownloaded != null) {
                if (cacheService != null) {
                  cacheService.download(track.uri, false, true, onDownloaded);
                } else {
                  // Start cache service if not started
                  Intent cacheServiceIntent =
                      new  Intent(
                          "com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD",
                          null, getApplicationContext(), AudioCacheService.class);

                  // Download this item
                  cacheServiceIntent.putExtra(
                      "com.lorvivex.freekidssongsoffline.extra.FROM_URI",
                      track.uri);

                  // Automatically play, upon download
                  cacheServiceIntent.putExtra(
                      "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", true);

                  // Intent that plays upon download
                  cacheServiceIntent.putExtra(
                      "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT", onDownloaded);

                  // Send to cache service
                  startService(cacheServiceIntent);
                }

                // Record this user action
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
              } else {
                Toast.makeText(this,
                    R.string.error_unable_to_start_audio_service,
                    Toast.LENGTH_LONG).show();
                // Returns at once so the superclass handler never sees this item.
                return true;
              }
            }
          }
        }
        break;
      }

      // Cache, do not play
      case 12: {
        if (currentPlaylist != null) {
          // Get the selected item
          final AudioItem track =
              currentPlaylist.getItem(index);

          // Add it to the queue
          if (track != null) {
            // Cache it, if possible
            if (track.isDownloadable() &&
                !track.type.isLiveStream()) {

              // Download this file
              if (cacheService != null) {
                // A bound cache service takes the request directly; otherwise a DOWNLOAD intent
                // starts it with autoplay off.
                cacheService.requestDownload(track.uri);
              } else {
                // Start cache service if not started
                Intent cacheServiceIntent =
                    new  Intent(
                        "com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);

                // Download this item
                cacheServiceIntent.putExtra(
                    "com.lorvivex.freekidssongsoffline.extra.FROM_URI",
                    track.uri);

                // Do not start when downloaded
                cacheServiceIntent.putExtra(
                    "com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false);

                // Request download and return
                startService(cacheServiceIntent);
              }
            }
          }
        }
        break;
      }

      // Stop caching
      case 13: {
        if (currentPlaylist != null &&
            cacheService != null) {

          final AudioItem track =
              currentPlaylist.getItem(index);
          if (track != null) {
            cacheService.cancelDownload(track.uri);
          }
        }
        break;
      }

      // Play the selected track
      case 14:
      case 15:
        playTrack(index);
        // Record this user action
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        break;

      // Pause the selected track if it is the current one
      case 16: {
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(index)) {
          // Pause and stop act only when the chosen row is the current track of the list the
          // service is playing; other rows are ignored.
          audioService.startPosition = 0;
          audioService.setPlayWhenLoaded(false);
          // Send the pause command
          intent =
              new  Intent(
                  audioService.getPauseAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        }
        break;
      }

      // Stop the selected track if it is the current one
      case 17: {
        if (audioService != null && currentPlaylist != null &&
            currentPlaylist.isSameAs(audioService.getPlaylist()) &&
            currentPlaylist.isCurrentIndex(index)) {
          audioService.startPosition = 0;
          audioService.setPlayWhenLoaded(false);
          // Send the stop command
          intent =
              new  Intent(
                  audioService.getStopAction(),
                  null, this,
                  audioService.getClass());
          startService(intent);
        }
        break;
      }

      // Reset the selected track's position
      case 18: {
        if (audioService != null &&
            currentPlaylist != null) {
          boolean changed = false;
          // For the current track the player is also sought to 0. For any other track only the
          // stored cache progress is reset, and only when the cache service is bound.
          if (currentPlaylist.isSameAs(audioService.getPlaylist()) &&
              currentPlaylist.isCurrentIndex(index)) {
            audioService.startPosition = 0;
            audioService.setPlayWhenLoaded(false);

            // Position to zero
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setProgress(
                  currentPlaylist.getItemUri(index), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(
                currentPlaylist.getItemUri(index), 0);
            changed = true;
          }

          if (changed) {
            // Playlist or player has changed:
            // update views
            RecyclerView.Adapter adapter =
                recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }

      // Delete cached data
      case 19: {
        if (currentPlaylist != null) {
          // Get the selected item
          final AudioItem track =
              currentPlaylist.getItem(index);
          if (track != null) {
            if (cacheService != null) {
              cacheService.deleteCached(track.uri);
            } else {
              // Start cache service if not started
              Intent cacheServiceIntent =
                  new  Intent(
                      "com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);

              // Delete this item
              cacheServiceIntent.putExtra(
                  "com.lorvivex.freekidssongsoffline.extra.FROM_URI",
                  track.uri);

              // Send to cache service
              startService(cacheServiceIntent);
            }
          }
        }
        break;
      }

      default:
        // Unknown groups fall through to the superclass handler.
        processed = false;
        break;
      }
    }
    if (!processed) {
      // See if system can process it
      processed = super.onContextItemSelected(item);
    }
    return processed;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Create broadcast receiver for player commands
    broadcastManager = LocalBroadcastManager.getInstance(this);

    // Set the title style and color
    setToolbarTitle(R.string.Audio542429_activity_title);

    // Initialize the music control layout
    ViewStub bar = (ViewStub) findViewById(R.id.music_controls);
    if (bar != null) {
      // The controls live in the stub's layout, so they must be inflated before the lookups below.
      // NO_ID keeps the id defined in that layout.
      bar.setLayoutResource(R.layout.music_controls);
      bar.setInflatedId(View.NO_ID);
      
      // Load it
      View inflated = bar.inflate();
      if (inflated == null) {
        bar.setVisibility(View.GONE);
      }
      
    }

    // Handle controls
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    // Previous and next
    ImageButton button = (ImageButton) findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton) findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    // Initialize recycler view
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // The layout must contain R.id.recycler; there is no null check here.
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Get the index of this activity's name in the app names array
    if (appNameIndex == -1) {
      appNameIndex = AppNames.getNameIndex(this);
    }

    // Restore state
    boolean pauseTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo =
          savedInstanceState.getBoolean("ShowingTrackInfo");
      // Uses the same key as onSaveInstanceState.
      lastBadUri =
          savedInstanceState.getString("LastBad7Html");
      pendingTrack =
          (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrack != null) {
        // An info lookup was still running when the state was saved; this makes the playlist load
        // below use max age 0.
        pauseTrackInfo = true;
      }
      trackInfoTitle =
          savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum =
          savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist =
          savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear =
          savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast =
          savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription =
          savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY =
          savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText =
          savedInstanceState.getString("StatusText");
      if (statusText != null) {
    	setTrackTitle(statusText);
      }
      startProgressWhenReady =
          savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh =
          savedInstanceState.getBoolean("NeedRefreshAction");
      expandable =
          savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Read options passed by the launching intent
    Intent intent = getIntent();
    if (intent != null) {

      // A track index may have been passed in
      autoPlayTrack =
          intent.getIntExtra("AutoPlayTrack", -1);

      // Called by notification
      intent.getBooleanExtra("fromNotification", false);
    }
    // Nothing in onCreate sets this flag back to true.
    playFromStart = false;

    // Process playlist
    if (Audio542429_PlaylistManager.isLoadingOrExpanding(this) == false) {

      // Detect whether this playlist can be expanded
      expandable =
          Playlist.isExpandable(this, R.array.Audio542429_track_types, R.array.Audio542429_track_files);

      if (expandable) {
        // Load and refresh timed out list
        needRefresh = true;
        // 0 ms while a track info dialog is shown or pending, otherwise one day.
        long maxAge = showingTrackInfo || pauseTrackInfo ?
            0L : DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      } else {
        // Build current playlist
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Non-expandable lists are built straight from the resource arrays, with modes from
        // preferences and the class name as id, so isSameList can match them against the service.
        builder.name = "Audio542429/playlist_982379_856181_542429";
        Playlist.PlaylistBuilder trackBuilder = builder.addTracks(this,
              R.array.Audio542429_track_files,
              R.array.Audio542429_track_titles,
              R.array.Audio542429_track_descriptions,
              R.array.Audio542429_track_types);
        trackBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        trackBuilder.shuffleMode = getShuffleMode();
        trackBuilder.repeatMode = getRepeatMode();
        trackBuilder.id = getClass().getName();
        currentPlaylist = trackBuilder.build();

        refreshList();
      }
    } else {
      // While the manager is busy, expandable and needRefresh come from the saved bundle on
      // recreation and are computed only on a fresh start.
      if (savedInstanceState == null) {
        // Expandable
        expandable =
            Playlist.isExpandable(this, R.array.Audio542429_track_types, R.array.Audio542429_track_files);
        needRefresh = expandable;
      }
      // Started, but unfinished
      if (Audio542429_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Use the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Advertisements
    AdHelper.loadAd(
      this,
      (LinearLayout) findViewById(R.id.contentAdLayout));
    
    // Get display orientation
    WindowManager windowManager =
        (WindowManager) getSystemService(WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      // The current rotation is recorded here.
      lastRotation = display.getRotation();
    }

    // Set theme
    applyTheme(-1);
  }

  // Creates dialogs on demand
  @Override
  protected Dialog onCreateDialog(int id) {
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

  // Create menus
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    // The options menu
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // Share
    if (shareMenuEnabled) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(
              MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(
              R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      // Remove share item
      menu.removeItem(R.id.share);
    }

    // Refresh
    if (needRefresh) {
      // The refresh item exists only when needRefresh is set. An animation requested before the
      // menu existed starts here.
      refreshItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Create system menu
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(
        this,
        (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected void onDestroy() {
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingTrack = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean processed = false;
    switch (item.getItemId()) {

      // What am I listening to?
      case R.id.share:
        String nowPlaying = "";
        // See if service knows
        if (audioService != null && audioService.isPrepared()) {
          // Service text is used only while a track is prepared, and R.string.no_track is ignored.
          // Otherwise the selected row's text is used, and finally the app name.
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 &&
              !title.equals(getString(R.string.no_track))) {
            nowPlaying = getString(R.string.listening_to, title);
          }
          AudioItem audioItem = audioService.getCurrentItem();
          if (audioItem != null) {
            // If there is a URL, append it
            if (audioItem.isRemote()) {
              if (nowPlaying.length() > 0) {
                nowPlaying += " ";
              }
              nowPlaying += audioItem.uri;
            }
          }
        } else if (currentPlaylist != null &&
            currentPlaylist.getCurrentIndex() != -1) {
          // Fall back to selected item
          nowPlaying = getNowPlayingText(currentPlaylist.getCurrentItem());
        }
        if (nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.listening_to,
              AppNames.getName(this, appNameIndex));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
        startActivity(intent);
        processed = true;
        break;

      // Refresh
      case R.id.refresh:
        // Save the list position and expand the playlist again
        savePreferences();
        expandPlaylist();

        // Record this user action
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
        processed = true;
        break;

      // Shuffle mode changes
      case R.id.shuffle_mode_off:
        // processed stays false for the shuffle items, so they are also passed to the superclass
        // handler.
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;

      // Repeat mode changes
      case R.id.repeat_mode_off:
        // Repeat changes from the menu need a playlist; without one the item falls to the
        // superclass handler.
        if (currentPlaylist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (currentPlaylist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.repeat_mode_all:
        if (currentPlaylist != null) {
          processed = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;

      // Scroll to current track
      case R.id.goto_current_track:
        if (audioService != null && !audioService.isStopped() && currentPlaylist != null && currentPlaylist.isSameAs(audioService.getPlaylist())) {
          layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
          processed = true;
          break;
        }
        // Tell user there is no current track selected
        Toast.makeText(this, R.string.no_current_track,
            Toast.LENGTH_LONG).show();
        processed = true;
        break;

      // Stop playback
      case R.id.stop:
        processed = true;
        if (audioService != null) {
          // Start audio service and send stop command
          Intent stopIntent = new Intent(
              audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(stopIntent);
        }
        break;
    }

    if (!processed) {
      if (super.onOptionsItemSelected(item)) {
        // Item processed by default handler
        return true;
      }
      return false;
    } else {
      return true;
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Saves the scroll position before the activity can be stopped or destroyed.
    savePreferences();
    retaining = false;
  }

  // Updates the Track Info dialog
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Runs on every showDialog(2). Each section is shown only when its string is non-empty, and
    // its heading and divider are hidden with it.
    if (id == 2) {
      if (showingTrackInfo) {
        if (trackInfoView != null) {
          // Update the dialog title
          TextView titleView =
              (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleView != null) {
            titleView.setText(
                trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                    trackInfoTitle : getString(R.string.track_has_no_title));
          }
          // Artist
          View headingView =
              trackInfoView.findViewById(R.id.artist_heading);
          View dividerView =
              trackInfoView.findViewById(R.id.artist_line);
          TextView textView =
              (TextView)
                trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoArtist);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          // Album
          headingView =
              trackInfoView.findViewById(R.id.album_heading);
          dividerView =
              trackInfoView.findViewById(R.id.album_line);
          textView =
              (TextView)
              trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoAlbum);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          // Year
          headingView =
              trackInfoView.findViewById(R.id.year_heading);
          dividerView =
              trackInfoView.findViewById(R.id.year_line);
          textView =
              (TextView)
              trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoYear);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          // Shoutcast

          headingView =
              trackInfoView.findViewById(R.id.shoutcast_heading);
          dividerView =
              trackInfoView.findViewById(R.id.shoutcast_line);
          textView =
              (TextView)
              trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoShoutcast);
              textView.setVisibility(View.VISIBLE);
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
          // Description
          headingView =
              trackInfoView.findViewById(R.id.description_heading);
          dividerView =
              trackInfoView.findViewById(R.id.description_line);
          textView =
              (TextView)
              trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.VISIBLE);
            }
            if (textView != null) {
              textView.setText(trackInfoDescription);
              textView.setVisibility(View.VISIBLE);
              final ScrollView scrollView =
                  (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The saved scroll offset is applied after layout; scrolling earlier would be
                // clamped to an empty content height.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (dividerView != null) {
              dividerView.setVisibility(View.GONE);
            }
            if (textView != null) {
              textView.setVisibility(View.GONE);
            }
          }
        }
      }
    } else if (id == 3) {
      // Get track info and show dialog
      final AudioItem track = pendingTrack;
      if (track != null) {
        // Live streams fetch a web page. A uri that matches lastBadUri skips the fetch and shows
        // the dialog with an empty result.
        if (track.type.isLiveStream()) {
          // Get web page; html goes to the callback
          if (isNotLastBadUri(track.uri)) {
            // Different; get the new page
            pendingTrack = track;
            AudioItemCallback callback =
                new AudioItemCallback(this, track);
            // The task is stored so the progress dialog's cancel and onDestroy can stop it.
            Downloader downloader = new Downloader(callback);
            infoTask = downloader;
            downloader.execute(new String[] { track.uri });
          } else {
            // Same as last bad one;
            // skip getting the html
            showTrackInfoPost(track,
                DownloadResult.empty());
          }
        } else {
          // Get info from a local file
          pendingTrack = track;
          TrackInfoCallback callback =
              new Audio542429TrackInfoCallback(this, track);
          if (track.isAsset()) {
            AssetInfoTask assetTask =
                new AssetInfoTask(callback);
            infoTask = assetTask;
            try {
              // Add asset folder name to the path
              String fileName = track.uri;
              String folder = currentPlaylist != null ? currentPlaylist.folder : null;
              // Assets are opened relative to the playlist folder; for example folder "songs" and
              // uri "a.mp3" open "songs/a.mp3". Without a list yet they open from the root.
              if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
              }
              assetTask.execute(
                  new AssetFileDescriptor[] { getAssets().openFd(fileName) });
            } catch (IOException e) {
              e.printStackTrace();
              // Show info with no file metadata
              infoTask = null;
              // An asset that cannot be opened still gets an info dialog, just without file
              // metadata.
              pendingTrack = null;
              if (handler != null) {
                handler.post(
                    new ShowTrackDialogRunnable(this, track));
              }
            }
          } else {
            // Get file metadata
            FileMetadataTask metadataTask =
                new FileMetadataTask(callback);
            infoTask = metadataTask;
            metadataTask.execute(new String[] { track.uri });
          }
        }
      } else {
        // No track is pending
        if (handler != null) {
          // Reached after recreation without a pending track; the error is reported on the
          // activity's thread.
          handler.post(new TrackInfoErrorRunnable(this));
        }
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Set shuffle mode state
    MenuItem shuffleItem =
        menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        // Find the selected menu item
        int shuffleId = getShuffleMode() ==
            Playlist.ShuffleMode.SEQUENTIAL ?
                R.id.shuffle_mode_off :
                  R.id.shuffle_mode_on;
        MenuItem selected = shuffleMenu.findItem(shuffleId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }

    // Set repeat mode state
    MenuItem repeatItem =
        menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        // Set default selection
        int repeatId = R.id.repeat_mode_off;
        // Find the selected menu item
        switch (getRepeatMode()) {
          case OFF:
            break;
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;
        }
        MenuItem selected = repeatMenu.findItem(repeatId);
        if (selected != null) {
          selected.setChecked(true);
        }
      }
    }

    // Create the system menu
    return super.onPrepareOptionsMenu(menu);
  }

  // Called with the result of a storage permission request
  @Override
  public void onRequestPermissionsResult(int requestCode,
          String permissions[], int[] grantResults) {
    // Request codes 1 to 3 match pendingType. The index comes from pendingIndex, recorded before
    // the request.
    switch (requestCode) {
      case 1: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(
            requestCode, permissions, grantResults);
      }
    }
    // The pending request is cleared on every result, including denial and unknown codes.
    pendingType = -1;
    pendingIndex = -1;
  }

  // When coming back to the activity, revalidate the list
  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable lists are revalidated. EXPANDED rebuilds the list again, SAVED reloads the
    // file with a one-day maximum age, and other states do nothing.
    if (expandable) {
      AdHelper.refresh();

      // Load from file if not loading already
      PlaylistStatus status = Audio542429_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Update display after modifying playlist
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Refresh list if older than one day
        long maxAge = DateUtils.DAY_IN_MILLIS;
        loadPlaylist(maxAge);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance(){
    // Set after onPause during a configuration change and cleared by the next onPause.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save state
    if (pendingTrack != null) {
      // Restored in onCreate, where its presence means a track info lookup must resume.
      outState.putParcelable("GettingTrackInfo", pendingTrack);
    }
    outState.putString("LastBad7Html", lastBadUri);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    // Save scroll position
    if (showingTrackInfo) {
      // The scroll offset is captured only while the info dialog is showing; otherwise the last
      // stored value is saved.
      if (trackInfoView != null) {
        View scrollView = trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          trackInfoScrollY = scrollView.getScrollY();
          outState.putInt("TrackInfoScrollY",
              trackInfoScrollY);
        }
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription",
        trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady",
        startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable",
        expandable);
    outState.putString("StatusText",
        statusText);
  }

  @Override
  protected void onStart() {
    super.onStart();

    // Get playback mode
    playbackMode = PodcastPreferences.getPlaybackMode(this);

    // Create and bind to audio service
    if (serviceBound == false && bindRequested == false) {
      // bindRequested stops a second bind between bindService and onServiceConnected. Both flags
      // are reset in onStop.
      bindRequested = true;
      Intent intent = new  Intent(
          "com.lorvivex.freekidssongsoffline.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

      bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);


    // Broadcast receiver for playback state changes
    if (audioReceiver == null) {
      // Listen for state changes
      IntentFilter intentFilter =
        new IntentFilter("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();

      // Register the receiver
      if (audioReceiver != null) {
        // Local broadcasts only reach receivers in this process. Receivers are created only when
        // null, so a second onStart cannot register twice.
        broadcastManager.registerReceiver(audioReceiver, intentFilter);
      }
    }

    // Broadcast receiver for Set Ringtone messages
    if (ringtoneReceiver == null) {
      // Listen for ringtone messages
      IntentFilter intentFilter =
          new IntentFilter("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();

      // Register the receiver
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
      }
    }

    // Broadcast receiver for Playlist Manager messages
    if (playlistReceiver == null) {
      // Listen for playlist messages
      IntentFilter intentFilter =
          new IntentFilter("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.ERROR");

      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();

      // Register the receiver
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, intentFilter);
      }
    }

    // Update display
    refreshControls();
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Save the playlist unless the playlist manager is saving or expanding it
    if (expandable) {
      // Skipped while the manager is saving or expanding, so two writes to the same file do not
      // overlap.
      if (Audio542429_PlaylistManager.isSavingOrExpanding(this) == false) {
        savePlaylist();
      }
    }

    // Destroy sync task
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    unbindService(cacheConnection);
    // Unbind from audio service
    if (serviceBound == true || bindRequested == true) {
      // Unbinding does not stop a service that was also started by startService, so playback can
      // continue after this activity stops.
      unbindService(serviceConnection);
      serviceBound = false;
      bindRequested = false;
    }

    // Unregister receivers
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Release widgets updated from the service
    titleView = null;
    // Cleared so the next refreshControls() finds the views again in the current layout.
    seekBar = null;

    // Stop progress animation
    stopRefreshAnimation();
  }
  @Override
  protected void onToolbarSwatchReady(
    int darkVibrant, int darkMuted) {

    // Set colored background on toolbar
    if (darkVibrant != -1) {
      // -1 leaves the controls' background unchanged; darkMuted of -1 makes applyTheme derive
      // colors from the theme.
      toolbarColor = darkVibrant;
      LinearLayout parent =
          (LinearLayout) findViewById(R.id.music_controls);
      if (parent != null) {
        parent.setBackgroundColor(toolbarColor);
      }
    }

    // Set colored controls
    applyTheme(darkMuted);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  // Sets the adapter that drives the list
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    // Set up a list view adapter
    if (recyclerView.getAdapter() == null) {
      // Adapter on initial call into list
      recyclerView.setAdapter(
          new PlaylistAdapter(
              this, this, this, currentPlaylist,
              R.layout.audio_list_row_audio542429));
    } else {
      // List has been initialized; just refresh the arrays
      PlaylistAdapter adapter =
          (PlaylistAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }

    // Restore the saved list position
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // Retrieve and pass the first track to the layout manager
      int firstTrack = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(firstTrack);
      }
    }

    // See if we have a track to start playing
    if (currentPlaylist != null) {
      if (audioService != null) {
        // A requested track plays only when the service is stopped, or paused on another list. A
        // paused track of this list is not restarted. The request is dropped either way.
        if (autoPlayTrack >= 0) {
          boolean samePlaylist =
              currentPlaylist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !samePlaylist)) {
            // Play from the track in the intent
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else {
          // Without a pending request nothing more happens, and playFromStart keeps its value.
          if (!playFromStart) {
            return;
          }
          boolean samePlaylist =
              currentPlaylist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() ||
              (audioService.isPaused() && !samePlaylist)) {
            // Play from the first track
            playTrack(0);
          }
        }
        // Flags are cleared only when the service is bound; otherwise onServiceConnected handles
        // them.
        playFromStart = false;
      }
    }
  }

  // Returns preferences for this activity
  private SharedPreferences getPrefs() {
    return getSharedPreferences(PREFERENCES_NAME,
        Context.MODE_PRIVATE);
  }

  // Returns this activity's repeat mode
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // See if the repeat mode was saved earlier
      mode = Playlist.RepeatMode.valueOf(
          prefs.getString(REPEAT_MODE_NAME,
              Playlist.RepeatMode.OFF.name()));
    }
    // Enum valueOf never yields null and throws on an unknown stored name, so these fallbacks only
    // run when no preferences object is returned.
    if (mode == null) {
      if (currentPlaylist != null) {
        // Get from playlist
        mode = currentPlaylist.repeatMode;
      } else if (audioService != null) {
        // Get from service
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  // Returns this activity's shuffle mode
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      // See if the shuffle mode was saved earlier
      mode = Playlist.ShuffleMode.valueOf(
          prefs.getString(PLAYLIST_MODE_NAME,
              Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    if (mode == null) {
      if (currentPlaylist != null) {
        // Set from list
        mode = currentPlaylist.shuffleMode;
      } else if (audioService != null) {
        // Get from service
        mode = audioService.getShuffleMode();
      } else {
        // Sequential mode
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  // Saves current position and modes
  private void savePreferences() {
    if (layoutManager != null) {
      int firstTrack = layoutManager.findFirstCompletelyVisibleItemPosition();
      // NO_POSITION (-1), for example for an empty list, is stored as 0 so the restore scrolls to
      // the top.
      if (firstTrack == RecyclerView.NO_POSITION) {
        firstTrack = 0;
      }
      // Player state and current track are stored only when a playlist exists.
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        // Save the list position in device's persistent storage
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstTrack);
          if (currentPlaylist != null) {
            editor.putString("playerState",
                currentPlaylist.playerState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  // Returns true if the current playlist is being played
  private boolean isPlayingPlaylist() {
    boolean playing = false;
    if (audioService != null && currentPlaylist != null) {
      playing = currentPlaylist.isSameAs(audioService.getPlaylist());
    }
    return playing;
  }

  // Returns true if WRITE_SETTINGS permission has been granted
  private boolean canWriteSettings() {
    boolean result = true;
    // Before Android 6.0 (API 23) WRITE_SETTINGS is granted at install, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }
    return result;
  }

  // Returns true if the device is a phone
  private boolean isCellularDevice() {
    TelephonyManager tm =
        ((TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE));
    boolean result;
    // Devices that report PHONE_TYPE_NONE are treated as non-phones.
    if (tm == null) {
      // No telephony manager; treat as a phone
      result = true;
    } else {
      result = (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    return result;
  }

  // Starts the progress icon animation
  private void startRefreshAnimation() {
    // Before the menu exists, the start is deferred through startProgressWhenReady and picked up
    // in onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      startProgressWhenReady = false;
    } else {
      // Start as soon as menu is ready
      startProgressWhenReady = true;
    }
  }

  // Stops the progress icon animation
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    // Clears the deferred start too, so a menu built later does not animate.
    startProgressWhenReady = false;
  }

  // Updates controls from the service
  private void refreshControls() {
    // Get the seekbar
    seekBar = (SeekBar) findViewById(R.id.seekbar);

    // The seek bar is looked up on every call. Without it nothing is updated, including the play
    // and pause buttons.
    if (seekBar != null) {
      // Another list playing, or no service, resets every control to an idle state and stops the
      // blink.
      if (audioService == null ||
          !isPlayingPlaylist()) {
        // Disable controls if not playing
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(
          getString(R.string.no_track));
        stopBlink();
        
        // Fill the visible area of the list
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
  
      // Enable the seek bar
      seekBar.setEnabled(true);
  
      // Max, current and total time are set only once the track is prepared; before that the bar
      // just shows 0.
      if (audioService.isPrepared()) {
        // Set max
        seekBar.setMax(audioService.getDuration());
  
        // Set the current title if there isn't one
        if (titleView == null || statusText == null ||
            statusText.equals(getString(R.string.no_track))) {
          // Fires when titleView was cleared (for example by playTrack) or when no real title is
          // shown yet.
          setTrackTitle(
            audioService.getNowPlayingText());
        }
  
        // Get current progress
        int progress = audioService.getPosition();
        
        // Set progress
        if (progress != -1) {
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        } else {
          seekBar.setProgress(0);
          setCurrentTime("0:00");
        }
        
        // Set total time
        progress = audioService.getDuration();
        if (progress != -1) {
          setTotalTime(TimeFormatter.format(progress));
        } else {
          setTotalTime("0:00");
        }
  
        // If playing, restart progress messages
        if (audioService.isPlaying()) {
          // Restarts the once-per-second progress loop that progressRunnable keeps alive.
          seekBar.postDelayed(progressRunnable, 1000);
        }
      } else {
        // Reset progress indicator
        seekBar.setProgress(0);
      }
  
      // Set click events
      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress,
            boolean fromUser) {
          // User is changing track progress
          if (fromUser) {
            // Seeks only while the service plays this list, but the time label follows the thumb
            // in any case.
            if (audioService != null) {
              // But only if the service is playing the current list
              if (isPlayingPlaylist()) {
                // Tell the audio service to change the position
                audioService.seekTo(progress);
              }
              
              // Set the current time
              setCurrentTime(TimeFormatter.format(progress));
            }
          }
        }
      });

      // Set play or pause button
      updatePlayButtons(audioService.isPlaying());
    }
  }

  // Writes the current playlist to an external JSON file
  private void savePlaylist() {
    // Start an intent to save the list, then send a broadcast
    Intent intent = new Intent(
          "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.action.SAVE", null,
          this, Audio542429_PlaylistManager.class);
          // The manager receives the list through its static holder before its service is started.
          intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
          "Audio542429_playlist.json");
    // Give the playlist to the service
    Audio542429_PlaylistManager.setCurrentPlaylist(currentPlaylist);

    // Start the service
    startService(intent);
  }

  // Stops blinking the current time
  void stopBlink() {
    if (blinkTimer != null) {
      if (currentTimeView != null) {
        blinkTimer.stop();
        // Makes the time visible again so a stop mid-blink does not leave it hidden.
        currentTimeView.setVisibility(View.VISIBLE);
      }
    }
  }

  // Scrolls the track info text back to the top
  static void resetTrackInfoScroll(Audio542429 activity) {
    activity.trackInfoScrollY = 0;
  }

  // Forgets the finished track info lookup
  static void clearTrackInfoState(Audio542429 activity) {
    activity.infoTask = null;
    activity.pendingTrack = null;
  }

  // Sets the current track's title
  private void setTrackTitle(String title) {
    // Stored even when the view is missing, because it is saved in the bundle and compared against
    // R.string.no_track.
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  // Starts the playlist manager to expand the playlist from resources
  private void expandPlaylist() {

    // Reset the activity's playlist
    Intent intent = new Intent(
        "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.action.EXPAND", null,
        getApplicationContext(), Audio542429_PlaylistManager.class);

    // Build the playlist
    Playlist.PlaylistBuilder builder =
        new Playlist.PlaylistBuilder(this);
    // The manager gets an empty list carrying name, origin, modes and the class name as id; it
    // fills the tracks from the resource arrays below. SAVE_AFTER_EXPANDING writes the file when
    // done.
    builder.name = "Audio542429/playlist_982379_856181_542429";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.id = getClass().getName();
    Audio542429_PlaylistManager.setCurrentPlaylist(builder.build());

      // Pass resource IDs
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio542429_track_files);
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio542429_track_titles);
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
          R.array.Audio542429_track_descriptions);
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
          R.array.Audio542429_track_types);
      intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
          "Audio542429_playlist.json");

    // Save list when complete
    intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    // Start the service
    startService(intent);

    // Start the menu animation
    startRefreshAnimation();
  }

  // Receives audio cache broadcasts
  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    public AudioCacheServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {}
  }

  // Receives audio service broadcasts
  public class AudioServiceReceiver extends BroadcastReceiver {
    public AudioServiceReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

      // Get the broadcast message
      String action = intent.getAction();

      // Handle broadcast for the current playlist only
      if (isPlayingPlaylist() == false) {
        // Broadcasts about another playlist are ignored, so the controls keep showing this list's
        // idle state.
        return;
      }

      if ("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED".equals(action)) {
        // Player is changing state
        String stateName =
            intent.getStringExtra(
                "com.lorvivex.freekidssongsoffline.extra.STATE");
        
        // Get the player type
        intent.getIntExtra(
            "com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

        // Take appropriate action
        switch (AudioService.PlayerState.valueOf(stateName)) {
          // PlayerState.valueOf throws when the state extra is missing or unknown.
          case Preparing:
            if (audioService != null) {
              // Set title
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayButtons(true);
            stopBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;

          case Playing:
            // Update controls and status
            refreshControls();
            updatePlayButtons(true);
            stopBlink();
            break;

          // Paused keeps the position on screen and blinks the current time.
          case Paused:
            // Set uncolored play icon
            updatePlayButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;

          case Stopped:
            // Make sure seekBar is set
            if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
          }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayButtons(false);
            stopBlink();
            
            // Clear the title
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              // A stopped player clears a real title, while the no_track text stays.
              setTrackTitle("");
            }
            break;

          default:
              break;
        }
        // Reset row selection
        RecyclerView.Adapter adapter =
            recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED".equals(action)) {
        // Update the position
        if (seekBar != null) {
          int progress = intent.getIntExtra(
              "com.lorvivex.freekidssongsoffline.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
      } else if ("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        // New now playing text
        String nowPlayingText =
            intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.NOW_PLAYING_TEXT");
        // Empty text becomes R.string.no_track. While stopped, a real title is cleared instead of
        // replaced.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else if (audioService != null) {
          if (audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
            if (statusText != null &&
                !statusText.equals(getString(R.string.no_track))) {
              // Clear the title while stopped
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      } else if ("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED".equals(action)) {
        // Do nothing
      } else if ("com.lorvivex.freekidssongsoffline.broadcast.ERROR".equals(action)) {
        // Show the error message as the title
        String errorMessage =
            intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  // Handles messages from Set Ringtone service
  public class SetRingtoneReceiver extends BroadcastReceiver {

    public SetRingtoneReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the broadcast message
      String action = intent.getAction();
      if (!"com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  // Handles receiving playlist broadcast messages
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    public PlaylistManagerReceiver() {}

    @Override
    public void onReceive(Context context, Intent intent) {
      // Get the broadcast message
      String action = intent.getAction();
      if ("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Playlist loaded; update ui
        // Update the service only if it has no list or plays the current one
        boolean updateService = true;
        // Decided before currentPlaylist is replaced, so the service's list is compared with the
        // old list.
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(currentPlaylist))) {
          updateService = false;
        }

        // Modes from preferences override whatever modes the loaded list carries.
        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode mode = getShuffleMode();
        Playlist newPlaylist = Audio542429_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeat;
          currentPlaylist.shuffleMode = mode;

          // Hand the list to the audio service
          applyPlaylist(currentPlaylist);

          // Refresh the list
          refreshList();

          // Display changes in shuffle icon
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          // Save the loaded playlist
          savePlaylist();

          if (updateService) {
            // Send the updated playlist to the service
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }

          // Set current controls
          refreshControls();

          if (audioService != null) {
            if (isPlayingPlaylist()) {
              if (audioService.getPlayerState() == AudioService.PlayerState.Paused && blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // File not found; expand list
        expandPlaylist();
      } else if ("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // List expanded; update ui
        // Update the service only if it has no list or plays the current one
        boolean updateService = true;
        // Same decision as for PLAYLIST_LOADED. Saving is left to the manager, which was told to
        // save after expanding.
        if (audioService == null ||
            (audioService.getPlaylist() != null &&
            !audioService.getPlaylist().isSameAs(currentPlaylist))) {
          updateService = false;
        }

        Playlist.RepeatMode repeat = getRepeatMode();
        Playlist.ShuffleMode mode = getShuffleMode();
        Playlist newPlaylist = Audio542429_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeat;
          currentPlaylist.shuffleMode = mode;

          // Hand the list to the audio service
          applyPlaylist(currentPlaylist);

          // Refresh the list
          refreshList();

          // Display changes in shuffle and repeat icons
          updateShuffleIcon(getShuffleMode());
          updateRepeatIcon(getRepeatMode());

          if (updateService) {
            // Send the updated playlist to the service
            audioService.setPlaylist(currentPlaylist);
            audioService.startPosition = 0;
          }
        }

        stopRefreshAnimation();
      } else if ("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do after saving
      } else if ("com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Disable refresh icon on error
        String statusString =
            intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          // PlaylistStatus.valueOf throws on an unknown status name. Only ERROR_EXPANDING stops
          // the refresh animation.
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_EXPANDING:
              stopRefreshAnimation();
              break;
            case ERROR_LOADING:
            case ERROR_SAVING:
            default:
          }
        }
      }
    }
  }

  // Handles clicks on a playlist item
  @Override
  public void onTrackClicked(int index) {
    // Negative indices, such as a missing adapter position, are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);

    // Record this user action
    getAnalyticsEvent();
    getActivityTitleForAnalytics();
  }

  // Builds the context menu of a playlist item
  @Override
  public void onCreateItemContextMenu(
    ContextMenu menu, int index) {
    if (currentPlaylist == null) {
      return;
    }
    // Is this a good index?
    if (currentPlaylist.isValidIndex(index) == false) {
      // Invalid indices get no menu; the item id of every entry added below is the track index.
      return;
    }

    // Show the context menu
    AudioItem item = currentPlaylist.getItem(index);
    if (item != null) {
      // Track info is offered only for an existing item.
      menu.setHeaderTitle(item.title);

      // Track info
      menu.add(6, index, 0,
          R.string.audio_context_menu_track_info);
    } else {
      // No title
      menu.setHeaderTitle(
          R.string.audio_context_menu_title);
    }

    // One option per list
    if (ringtoneEnabled) {
      // Ringtone is offered only on phones, matching the check in setAsSound.
      if (isCellularDevice()) {
        menu.add(1, index, 0,
            R.string.audio_context_menu_ringtone);
      }
    }
    if (notificationEnabled) {
      menu.add(2, index, 0,
          R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, index, 0,
          R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) {
      menu.add(4, index, 0,
          R.string.audio_context_menu_share);
    }
  }

  /**
   * AsyncTask to sync cache with the current playlist
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {

    /**
     * Must be set before execute(); doInBackground dereferences it without a check.
     */
    Audio542429 activity;

    // Runs on a background thread
    @Override
    protected final Object doInBackground(Object... args) {
      // The activity's fields are read on the background thread while the UI thread may change
      // them.
      Playlist playlist = activity.currentPlaylist;
      boolean changed = false;

      if (playlist != null && activity.cacheService != null) {
        boolean isOnline = ConnectivityUtils.isCacheReadable();
        boolean isWifi = ConnectivityUtils.isWifi();

        if (activity.audioService != null) {
          boolean samePlaylist =
              activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
          // Used to compare with audio service's currently playing item
          AudioItem currentItem = samePlaylist ?
              activity.audioService.getCurrentItem() : AudioItem.empty();
          // Each iteration checks isCancelled(), so onStop's cancel(true) ends the loop early.
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {

            // Get the item
            AudioItem track = activity.currentPlaylist.getItem(i);
            if (track != null) {

              String uri = track.uri;
              boolean sameTrack = track.isSameTrack(currentItem);
              // See if track is cached
              if (activity.cacheService.isCached(uri)) {

                // Item is cached
                CacheItem item = activity.cacheService.getItem(uri);

                if (item.downloaded) {
                  // Downloaded flag set; check the file
                  if (!(isOnline && activity.cachedFileExists(item.fileName))) {
                    // The downloaded flag is kept only when the cache folder can be read and the file
                    // exists; otherwise it is cleared.
                    activity.cacheService.markDownloaded(uri, false);
                    changed = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  // Downloaded
                  if (isOnline && activity.cachedFileExists(item.fileName)) {
                    activity.cacheService.markDownloaded(uri, true);
                  } else {
                    // File is missing
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }

                CacheItem.CacheState cacheStatus = item.state;
                // Queued downloads start only on Wi-Fi, and never for live streams or items that
                // are not downloadable.
                if (isWifi && cacheStatus == CacheItem.CacheState.QUEUED) {
                  // Start queued download
                  if (track.isDownloadable() && !track.type.isLiveStream()) {
                    activity.cacheService.requestDownload(track.uri);
                  }
                } else if ((cacheStatus == CacheItem.CacheState.PLAYING ||
                    cacheStatus == CacheItem.CacheState.STREAMING) &&
                    (!samePlaylist || !sameTrack)) {
                  // Cache service thinks it is being played
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // Only the track the service plays from this list gets PLAYING, STREAMING or PAUSED;
              // other rows marked as playing were set to STOPPED above.
              if (samePlaylist && sameTrack) {
                // Set cache state
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else {
          // Update offline files only
          int count = activity.currentPlaylist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {

            // Get the item
            AudioItem track = activity.currentPlaylist.getItem(i);
            if (track != null) {

              String uri = track.uri;
              // See if track is cached
              if (activity.cacheService.isCached(uri)) {

                // Item is cached
                CacheItem item = activity.cacheService.getItem(uri);
                // Without a bound audio service only the downloaded flags are checked, and play
                // states are left as they are.
                if (item.downloaded) {
                  // Downloaded flag set; check the file
                  if (isOnline && activity.cachedFileExists(item.fileName)) {
                    continue;
                  }
                  activity.cacheService.markDownloaded(uri, false);
                } else {
                  if (item.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (isOnline && activity.cachedFileExists(item.fileName)) {
                    activity.cacheService.markDownloaded(uri, true);
                  } else {
                    // File is missing
                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      } else if (activity.currentPlaylist != null) {
        AudioCacheService cache = activity.cacheService;
      }
      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean) result;
      // Rows are redrawn only when some cache state changed and the task was not cancelled.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        // Repaint the entire visible list
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

}
