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
 * Playlist screen that drives the bound AudioService and AudioCacheService and follows their state
 * through local broadcasts.
 */
public class Audio540737 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {
    /**
     * Shared parent checker, stored in a static member so we avoid having to allocate a new one.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * If non-null, a toast object we use to display messages to the user. Having just a single one
     * of these means multiple messages don't pile up and will only result in a single toast
     * appearing.
     */
    private Toast toast = null;

    /**
     * Default color to use for normal (not disabled) items.
     */
    private int normalColor = 0xDFFFFFFF;

    /**
     * Color used for the shuffle and repeat indicators when those modes are off.
     */
    private int accentColor = 0xDFFFFFFF;

    /**
     * The background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * When an action has been selected from a list item's context menu, we need to store a couple
     * of things so if we need to display a message asking the user for permission to access the
     * file system, we have the information we need to finish setting a ringtone.
     */
    private int pendingRequestCode = -1;
    /**
     * -1 in either field means nothing is pending. The code is the menu type (1 to 3), the arg the
     * playlist row.
     */
    private int pendingRequestArg = -1;

    /**
     * true if this activity is connected to the audio service, false otherwise.
     */
    private boolean serviceBound = false;

    /**
     * true if we have a pending bindService() call, false otherwise.
     */
    private boolean serviceBinding = false;

    /**
     * true if this activity is connected to the audio cache service, false otherwise.
     */
    private boolean cacheServiceBound;

    /**
     * Our connection to the audio service.
     */
    private AudioService audioService;

    /**
     * The default player type specified in the app's preferences.
     */
    private PlaybackMode playerType = PlaybackMode.STREAM;

    /**
     * true if ringtone enabled on context menu, false if not. Defaults to true.
     */
    private boolean ringtoneOptionEnabled = true;

    /**
     * true if notification enabled on context menu, false if not. Defaults to true.
     */
    private boolean notificationOptionEnabled = true;

    /**
     * true if alarm enabled on context menu, false if not. Defaults to true.
     */
    private boolean alarmOptionEnabled = true;

    /**
     * true if share enabled on context menu, false if not. Defaults to true.
     */
    private boolean shareOptionEnabled = true;

    /**
     * true if the share action is enabled, false if it's not. Defaults to true.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The local broadcast manager we register our receivers with, so we can unregister them
     * when the activity is stopped.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * The {@link BroadcastReceiver} object for state change broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored unless the service is playing this screen's playlist, so
            // playback from another screen never changes this UI.
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
                // The STATE extra must be present and name an AudioService.PlayerState constant;
                // Enum.valueOf throws otherwise.
                switch (AudioService.PlayerState.valueOf(stateStr)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        // The "no track" placeholder is left in place; any other title is cleared
                        // on stop.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused the elapsed time blinks until another state stops it.
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int newPosition = intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormatter.format(newPosition));
                }

            } else if ("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    // While stopped, don't replace the cleared title with the stopped track's name.
                    if ((audioService != null) && (audioService.getPlayerState() == AudioService.PlayerState.Stopped) && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        text = "";
                    }
                } else {
                    // Missing or empty text shows the "no track" placeholder.
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);

            } else if ("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.lorvivex.freekidssongsoffline.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * The {@link BroadcastReceiver} object for state change broadcasts from the audio download service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The {@link BroadcastReceiver} object for state change broadcasts from {@link SetRingtoneService}.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    /**
     * We save a reference to the broadcast receiver here so we can unregister it when we're finished
     * receiving broadcasts (for example, when the activity is stopped).
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * We save a reference to the ringtone broadcast receiver here so we can unregister it when we're finished
     * receiving broadcasts (for example, when the activity is stopped).
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Our {@link BroadcastReceiver} receiver for {@link Audio540737_PlaylistManager} requests.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get the serviceIsUsingPlaylist flag so we can restore it after we load the new playlist.
                final boolean serviceIsUsingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Get the current playlist's modes so we can restore the correct state to the new playlist.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist loadedPlaylist = Audio540737_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    // The service gets the new list (keeping its current track where possible)
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved back right away. The expanded case below does not
                    // save, because expandPlaylist asks the manager to save after expanding.
                    savePlaylist();

                    // A service playing another screen's playlist keeps it. Only a service that
                    // had no list, or this screen's old one, is switched over.
                    if (serviceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();

                    // A track paused on this playlist keeps the elapsed time blinking with the new
                    // list.
                    if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                    }
                }

            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt from the resource arrays.
                expandPlaylist();

            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get the serviceIsUsingPlaylist flag so we can restore it after we load the new playlist.
                final boolean serviceIsUsingPlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(playlist))));

                // Get the current playlist's modes so we can restore the correct state to the new playlist.
                final Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                final Playlist.ShuffleMode currentShuffleMode = getShuffleMode();

                final Playlist expandedPlaylist = Audio540737_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (serviceIsUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh progress is hidden whether or not the manager returned a playlist.
                hideRefreshAction();

            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusExtraStr = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS");
                if (statusExtraStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant; Enum.valueOf throws
                    // for any other name.
                    switch (PlaylistStatus.valueOf(statusExtraStr)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * We save a reference to the playlist broadcast receiver here so we can unregister it when we're finished
     * receiving broadcasts (for example, when the activity is stopped).
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The {@link ServiceConnection} object for connecting and disconnecting from the audio service.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The reference it yields can be null, which is
            // why every later use of audioService is null-checked.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if ((audioService != null) && (isPlayingPlaylist()) && (audioService.getPlayerState() == AudioService.PlayerState.Paused)) {
                if (progressBlinker != null) {
                    progressBlinker.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                final Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist or an empty one takes this screen's list, starting
                // from the top without auto-resume.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // Keep the playlist being managed by the audio service.
                    playlist = serviceList;

                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // A track index passed in the launching intent wins over autoPlayPending. Both are
                // cleared so auto-play happens only once per connection.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Refreshed after connecting, because the mode fallbacks can now read from the
            // service.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * The {@link ServiceConnection} object for connecting and disconnecting from the audio cache download service.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is common to all audio screens; the second file belongs to
            // this screen only.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540737_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540737.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // A request queued for the cache service is dropped when the connection goes away.
            pendingCacheRequest = null;
        }
    };

    /**
     * Controls the text view that displays the amount of time that has elapsed.
     */
    private TextView currentTimeView;

    /**
     * Controls the text view that displays the total time of the track.
     */
    private TextView totalTimeView;

    /**
     * The text view that displays the current track's name.
     */
    private TextView titleView;

    /**
     * Controls the play button on the standard music controls.
     */
    private ImageButton playButton;

    /**
     * Controls the pause button on the standard music controls.
     */
    private ImageButton pauseButton;

    /**
     * The SeekBar that shows and moves the progress tracker.
     */
    private SeekBar seekBar;

    /**
     * true if the elapsed time view is shown on the next blink, false if it is hidden.
     */
    private boolean timeVisible = false;

    /**
     * Controls the flashing of the elapsed time view when the player is paused.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the elapsed time and flips timeVisible, so it alternates.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * true if we want to automatically start playing the playlist once the service is connected, false if not.
     */
    private boolean autoPlayPending;

    /**
     * Track index to play directly after the audio service connects.
     */
    private int autoPlayTrack = -1;

    /**
     * Track info dialog state.
     */
    boolean showingTrackInfo;
    /**
     * These fields are saved in onSaveInstanceState and restored in onCreate so the info dialog
     * survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadUri;

    /**
     * Used to run track info updates on the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The view inflated to show the track info dialog.
     */
    private View trackInfoView;

    /**
     * true if the playlist has dynamic tracks that need loading or expanding.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item, if the menu has one.
     */
    private MenuItem refreshMenuItem;

    /**
     * true if the refresh action has to be started once the menu item is available.
     */
    private boolean progressRunning;

    /**
     * Keeps track of whether or not a refresh menu item is needed.
     */
    private boolean needRefresh;

    /**
     * true while the activity is being recreated for a configuration change.
     */
    private boolean configChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The display rotation when the activity was created.
     */
    private int displayRotation = -1;

    /**
     * The playlist we're using for this activity.
     */
    private Playlist playlist;

    /**
     * The source ID we use for sharing. Found in {@link #onCreate}.
     */
    int shareSourceId = -1;

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingCacheRequest;

    /**
     * The {@link AudioCacheService} instance.
     */
    private AudioCacheService audioCacheService;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540737_activity_title);

        // Inflate and set up the music controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id declared in their own layout.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (shareSourceId == -1) {
            shareSourceId = AppNames.getNameIndex(this);
        }

        // true if the track info dialog is showing or being prepared.
        boolean trackInfoShowing;
        // A saved pending track item means the lookup dialog was open, so the playlist load below
        // skips the cached copy.
        if (savedInstanceState != null) {
            trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoShowing;
            lastBadUri = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                trackInfoShowing = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoShowing = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launching intent asked for no track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // A load or expand already under way, for example from before recreation, is not
        // restarted; its result arrives through PlaylistManagerReceiver.
        if (!Audio540737_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540737_track_types, R.array.Audio540737_track_files);
            if (playlistExpandable) {
                // There are dynamic tracks in here so we have to load or expand.
                needRefresh = true;

                // Load the playlist, allowing a cached copy up to 24 hours old unless track info is showing.
                loadPlaylist((!showingTrackInfo && !trackInfoShowing) ? DateUtils.DAY_IN_MILLIS : 0L);

            } else {
                // All tracks are static so we just set that up now
                final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                // This id must match the one in expandPlaylist so both builds describe the same
                // list.
                expander.id = "Audio540737/playlist_982379_856181_540737";
                // The same four arrays are passed to the manager in expandPlaylist.
                final Playlist.PlaylistBuilder loadedExpander = expander.addTracks(this, R.array.Audio540737_track_files, R.array.Audio540737_track_titles, R.array.Audio540737_track_descriptions, R.array.Audio540737_track_types);
                loadedExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.name = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the restored flags are kept; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540737_track_types, R.array.Audio540737_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the refresh progress again for an expansion still running.
            if (Audio540737_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set volume control to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Colors the music controls background with the toolbar swatch and refreshes the control colors.
     *
     * @param vibrantColor Background color for the music controls, or -1 if there is none.
     * @param primaryDarkColor Color passed to {@link #applyThemeColors(int)}.
     */
    @Override
    protected void onToolbarSwatchReady(final int vibrantColor, final int primaryDarkColor) {
        // -1 marks "no color". As an int it is also opaque white (0xFFFFFFFF), so that swatch
        // color is treated the same way.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(primaryDarkColor);
    }

    /**
     * Refresh the colors we use throughout the screen. Called during {@link #onCreate(Bundle)} and
     * as part of the toolbar colors callback in {@link #onToolbarSwatchReady}.
     *
     * @param themeColor If not -1 this is the color to use; if -1 the color is taken from the
     *                   toolbar theme.
     */
    private void applyThemeColors(int themeColor) {
        // With no toolbar theme, normalColor keeps its previous value (0xDFFFFFFF at first).
        if (themeColor == -1) {
            final int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                themeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, themeId));
                normalColor = themeColor;
            }
        } else {
            normalColor = themeColor;
        }

        // The accent starts as the normal color and becomes its disabled variant when a toolbar
        // theme exists.
        accentColor = normalColor;

        final int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarTheme), normalColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(
                normalColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(
                normalColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(
                normalColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(
                normalColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(
                accentColor,
                PorterDuff.Mode.SRC_IN
            );
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(normalColor);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save our current state.
        savePlaybackState();

        // Cleared here; onRetainCustomNonConfigurationInstance sets it again during a
        // configuration change.
        configChanging = false;
    }

    /**
     * Saves the list position, the player state and the index of the current track.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }

        // Gives NO_POSITION when no row is fully visible, for example with an empty list, so 0 is
        // stored instead.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }

        // This is the Activity's own getPreferences(int), a file private to this activity that
        // holds the list position and player state. It is a different file from the no-argument
        // getPreferences() further down, which stores the shuffle and repeat modes.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                // commit() writes synchronously before returning.
                editor.commit();
            }
        }
    }

    /**
     * Checks to see if the audio service is using this activity's playlist.
     *
     * @return Returns true if the service's playlist is the same as ours.
     */
    private boolean isPlayingPlaylist() {
        return ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Pass play, pause, and stop directly to the service but prev and next we'll handle
     * here if the service isn't playing our playlist.
     *
     * @param view The view causing this call.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands this screen's playlist to the service, taking it over from
                    // any other screen.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Plays the current row, or row 0 when there is no playlist.
                    serviceIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", ((playlist != null) ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                return;

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return;

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                return;

            } else if (id == R.id.prev) {
                // When the service is playing another list, prev and next only move this list's
                // selection, without starting playback.
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    final Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;

            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL turns shuffle off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // This button cycles through the repeat modes: Off, One Track, All Tracks.
                final Playlist.RepeatMode oldMode = getRepeatMode();
                switch (oldMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }

            }
        }
    }

    /**
     * Gets the shuffle mode from our preferences.
     *
     * @return Returns the Playlist.ShuffleMode retrieved from preferences.  If it can't be read,
     * the playlist's mode, the service's mode or ShuffleMode.SEQUENTIAL is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // The mode is stored as the enum name. Enum.valueOf throws for an unknown name and
            // never returns null, so the fallbacks below run only when getPreferences() returns
            // null.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Sets the current shuffle mode to the value specified and saves it to preferences.
     *
     * @param shuffleMode ShuffleMode value to set. Must not be null.
     * @param toast Message to show, or null for none.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the list at once. Turning it off only changes the mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Skips a second shuffle when the service's list is in the same order as this
                // screen's, for example when the two are the same object and it was already
                // shuffled above. Otherwise the service's list is shuffled on its own.
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist))) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Gets the repeat mode from our preferences.
     *
     * @return Returns the current repeat mode.  If it can't be read, the playlist's mode, the
     * service's mode or Playlist.RepeatMode.OFF is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            // Same storage rule as the shuffle mode: the name of a RepeatMode constant, defaulting
            // to OFF.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Sets the current repeat mode to the value specified and saves it to preferences.
     *
     * @param repeatMode One of the RepeatMode constants to set.  Must not be null.
     * @param toast Message to show, or null for none.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String toast) {
        // The repeat mode goes to the service through its setter. Shuffle, by contrast, is written
        // straight onto the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlaybackMode(this);

        // Connect to the audio service now.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            final Intent serviceIntent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // A null receiver field means not registered. onStop unregisters the receivers and clears
        // the fields again.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.ERROR");
            // Broadcasts with no category still match this filter; one with any category other
            // than DEFAULT does not.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while a save is already running.
        if (playlistExpandable && !Audio540737_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        unbindService(cacheServiceConnection);
        // audioService is kept after unbinding; only onDestroy clears it.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);

            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);

            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);

            playlistManagerReceiver = null;
        }

        // Dropped view references are looked up again on next use. A null titleView also makes
        // updatePlaybackUi rewrite the title.
        titleView = null;
        seekBar = null;

        // Also clears progressRunning, so the progress does not restart when the menu is rebuilt.
        hideRefreshAction();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is in progress. onCreate treats its presence as the info
        // dialog being shown.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll position is captured only while the info dialog is up; otherwise the last
        // value is written.
        if (showingTrackInfo && (trackInfoView != null)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        // Save our progress bar state.
        outState.putBoolean("StartProgressWhenActionReady", progressRunning);

        // Save our refresh state.
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save what our title view shows.
        outState.putString("StatusText", statusText);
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
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. EXPANDED expands again; SAVED
        // reloads with a 24-hour limit.
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio540737_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change. The flag stays set until the next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the track info dialog (2) and the "getting track info" progress dialog (3).
     *
     * @param id Used to uniquely reference the dialog to be created.
     * @return A newly created dialog object.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            case 2: {       // track_info_dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear the flag, so the dialog is not restored
                            // after a rotation.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            }

            case 3: {        // get_track_info_dialog
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancel the pending task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrackItem = null;

                            // Removed instead of dismissed, so the next lookup builds a fresh
                            // dialog.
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
     * Fills in the track info dialog, or starts fetching the track info for the progress dialog.
     *
     * @param id Integer identifier previously used to uniquely identify the dialog.
     * @param dialog The dialog to be prepared and shown.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:         // track_info_dialog
                // Filled only while the flag is set; otherwise the dialog keeps its previous
                // content.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each optional field hides its heading, divider and text when null or empty.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Have to post this here so it happens after the scroll view is drawn.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }

                return;

            case 3: {       // get_track_info_dialog
                // The field is copied because the task callbacks and the cancel listener clear
                // pendingTrackItem.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // Live streams are looked up with a Downloader. Other tracks read their tags
                    // from the asset or the remote file.
                    if (trackItem.type.isLiveStream()) {
                        // Only look up the stream if its page isn't the last bad one.
                        if (isNotLastBadUri(trackItem.uri)) {
                            pendingTrackItem = trackItem;

                            final Downloader streamInfoTask = new Downloader(new Audio540737FetchListener(this, trackItem));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[] { trackItem.uri });
                            return;
                        }

                        showTrackInfo(trackItem, DownloadResult.empty());
                        return;
                    }

                    pendingTrackItem = trackItem;

                    final TrackInfoCallback trackListener = new Audio540737TrackInfoCallback(this, trackItem);

                    if (trackItem.isAsset()) {
                        final AssetInfoTask localTask = new AssetInfoTask(trackListener);
                        trackInfoTask = localTask;
                        try {
                            final String uri = trackItem.uri;
                            final String prefix = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when there is one. Example:
                            // folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty
                            // folder uses the uri as-is.
                            final String path = ((prefix != null) && (!"".equals(prefix))) ? prefix + "/" + uri : uri;
                            // AssetManager.openFd throws IOException when the asset is missing or
                            // stored compressed.
                            localTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                            return;
                        } catch (IOException ex) {
                            ex.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                handler.post(new Audio540737TrackInfoFetchFailed(this, trackItem));
                            }
                            return;
                        }
                    }

                    final FileMetadataTask remoteTask = new FileMetadataTask(trackListener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(new String[] { trackItem.uri });
                    return;
                }

                // No pending item means there is nothing to look up. The removal is posted so it
                // runs after this prepare call returns.
                if (handler != null) {
                    handler.post(new Audio540737TrackInfoUnavailable(this));
                }

                return;
            }

            default:
                break;
        }
    }

    /**
     * Creates the activity's options menu.
     *
     * @param menu The menu to populate.
     * @return The result of the base class's menu creation.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is always shown in the toolbar. When sharing is disabled the item is
        // removed instead.
        if (shareMenuEnabled) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needed. A progress request made before the menu
        // existed starts now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressRunning) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the menu items that match the current shuffle and repeat modes.
     *
     * @param menu The options menu
     * @return true if the menu is to be displayed, false if it is to be suppressed.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                // SEQUENTIAL checks "off"; any other mode checks "on".
                menuItem = subMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int menuId;
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(menuId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles menu item selection
     * @param item Menu item to process
     * @return true if the item was handled here or by the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean done = false;

        switch (item.getItemId()) {
            case R.id.share: {
                String message = "";

                // Shares the service's now-playing text plus the URI of a remote track, else a
                // description of this list's current row, else the app's source name.
                if ((audioService != null) && (audioService.isPrepared())) {
                    final String text = audioService.getNowPlayingText();
                    if ((text != null) && (text.length() > 0) && (!text.equals(getString(R.string.no_track)))) {
                        message = getString(R.string.listening_to, text);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && (trackItem.isRemote())) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    message = describeTrack(playlist.getCurrentItem());
                }

                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                done = true;
                break;
            }

            case R.id.goto_current_track:
                if (audioService != null && !audioService.isStopped() && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    done = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                done = true;
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistAdapter can restore it after
                // expanding.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                done = true;
                break;

            case R.id.shuffle_mode_on:
                // `done` stays false here, so the base class also receives the item and its result
                // is returned.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items go to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    done = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    done = true;
                }
                break;

            default:
                break;
        }

        if (!done) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Builds the "listening to" share text for a track.
     *
     * @param track The track to describe.
     *
     * @return Returns a human-readable description of the given track.
     */
    private String describeTrack(AudioItem track) {
        String name = "";

        if (track != null) {
            if ((track.title != null) && (track.title.length() > 0)) {
                name += track.title;

                // Example: title "Song", artist "Band" and album "Hits" give "Song (Band, Hits)".
                // Only the fields that are present go into the brackets.
                final boolean hasArtist = ((track.artist != null) && (track.artist.length() > 0));
                final boolean hasAlbum = ((track.album != null) && (track.album.length() > 0));
                final boolean hasYear = ((track.year != null) && (track.year.length() > 0));

                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";

                    if (hasArtist) {
                        name += track.artist;
                        if (hasAlbum) {
                            name += ", " + track.album;
                        }
                        if (hasYear) {
                            name += ", " + track.year;
                        }
                    } else if (hasAlbum) {
                        name += track.album;
                        if (hasYear) {
                            name += ", " + track.year;
                        }
                    } else {
                        name += track.year;
                    }

                    name += ")";
                }

                // If this is a remote track, include its URI.
                if (track.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += track.uri;
                }
            } else if ((track.uri != null) && (track.uri.length() > 0)) {
                name += track.uri;
            }
        }

        // Wrapped in the listening_to string; an empty name stays empty.
        return name.length() > 0 ? getString(R.string.listening_to, name) : name;
    }

    /**
     * Called when a row of the playlist is clicked.
     *
     * @param position  The index of the clicked item.
     */
    @Override
    public final void onTrackClicked(final int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrack(position);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Called whenever the adapter wants to create a context menu for a row in the list.
     *
     * @param menu The context menu to populate
     * @param position The index of the item selected to create the context menu.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int position) {
        // The group id of each entry picks the action (6 track info, 1 ringtone, 2 notification, 3
        // alarm, 4 share) and the item id carries the row position. onContextItemSelected reads
        // both back, so the two must change together.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            final AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is shown only on devices with phone service.
            if ((ringtoneOptionEnabled) && (hasPhoneService())) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Called when a list item's context menu item is selected.
     *
     * @param item Menu item that is to be processed
     * @return true if the menu item was handled, false if it's not.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the playlist row the menu was opened for, as set in
        // onCreateItemContextMenu, not a menu resource id.
        final int currentListIndex = item.getItemId();

        // An item id of -1 means no row position, so the base class handles it.
        if (currentListIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:         // track info
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(currentListIndex);
                    if (trackItem != null) {
                        trackItem.type.isLiveStream();
                        pendingTrackItem = trackItem;
                        showDialog(3);
                    }
                }
                return true;

            case 1:         // ringtone
                if (ringtoneOptionEnabled) {
                    // Setting a sound takes two steps. First the write settings permission (API
                    // 23+) through the settings screen, then the storage permission in
                    // requestRingtonePermission.
                    if (canWriteSettings()) {
                        requestRingtonePermission(1, currentListIndex);
                    } else {
                        requestWriteSettingsPermission(1, currentListIndex);
                    }
                }
                return true;

            case 2:         // notification sound
                if (notificationOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(2, currentListIndex);
                    } else {
                        requestWriteSettingsPermission(2, currentListIndex);
                    }
                }
                return true;

            case 3:         // alarm sound
                if (alarmOptionEnabled) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(3, currentListIndex);
                    } else {
                        requestWriteSettingsPermission(3, currentListIndex);
                    }
                }
                return true;

            case 4:         // share
                if (shareOptionEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        final AudioItem trackItem = playlist.getItem(currentListIndex);
                        if (trackItem != null) {
                            String msg = describeTrack(trackItem);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppNames.getName(this, shareSourceId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case 11:        // download and play
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(currentListIndex);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        // This code and the one for the load intent below come from separate
                        // IdGenerator.nextId() calls. PendingIntent.getService returns an existing
                        // PendingIntent for the same code and an equivalent intent, so the two
                        // must not share a code.
                        final int requestCode = IdGenerator.nextId();
                        final Playlist currentPlaylist = playlist;
                        final String title = trackItem.title;

                        final Intent playIntent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", currentListIndex);
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio540737_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TITLE", title);
                        }
                        final Intent loadIntent = Audio540737_PlaylistManager.createLoadIntent(this, "Audio540737_playlist.json");
                        // The service gets a PendingIntent that can start the playlist manager's
                        // load of "Audio540737_playlist.json", so it can rebuild the playlist from
                        // PLAYLIST_ID.
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        // This intent starts playback of the row once the download finishes.
                        final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (autoplayIntent != null) {
                            // With the cache service bound, the download is requested directly.
                            // Otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        // Reached only when PendingIntent.getService returned null.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case 12:        // retry download
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(currentListIndex);
                    if ((trackItem != null) && (trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(trackItem.uri);
                            return true;
                        }

                        Intent notifyIntent = new Intent(
                                "com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", trackItem.uri);
                        notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false);
                        startService(notifyIntent);
                        return true;
                    }
                }
                return true;

            case 13:        // cancel download
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem trackItem = playlist.getItem(currentListIndex);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                        return true;
                    }
                }
                return true;

            case 14:
            case 15:        // play
                playTrack(currentListIndex);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:        // pause
                // Pause and stop act only on the service's current row of this playlist. The item
                // is consumed either way.
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(currentListIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                return true;

            case 17:        // stop
                if ((audioService != null) && (playlist != null) && (playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(currentListIndex))) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                return true;

            case 18:        // reset the track's saved position
                if ((audioService != null) && (playlist != null)) {
                    boolean trackChanged = false;

                    // For the service's current track the player also seeks to 0. Other rows only
                    // have their cached position reset.
                    if ((playlist.isSameAs(audioService.getPlaylist())) && (playlist.isCurrentIndex(currentListIndex))) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(currentListIndex), 0);
                        }

                        trackChanged = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(currentListIndex), 0);

                        trackChanged = true;
                    }

                    if (trackChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;

            case 19:        // delete cached file
                if (playlist != null) {
                    final AudioItem trackItem = playlist.getItem(currentListIndex);
                    if (trackItem != null) {
                        // A bound cache service deletes directly; otherwise a DELETE intent is
                        // sent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(trackItem.uri);
                            return true;
                        }

                        Intent notifyIntent = new Intent(
                                "com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class
                        );
                        notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", trackItem.uri);
                        startService(notifyIntent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * The running cache status task, if any.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Iterates through all items in the playlist, compares their status in the
     * download service and makes sure all their states are set correctly.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540737 activity;

        /**
         * @param params No parameters.
         * @return Returns a Boolean that is true if any item's state was changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            int num, i;
            CacheItem cacheItem;
            String uri;
            boolean itemExists;

            boolean reloadRequired = false;

            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // The flags are read once per run, not once per item.
                final boolean cacheReadable = ConnectivityUtils.isCacheReadable();
                final boolean wifiOnly = ConnectivityUtils.isWifiOnly();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current track is an empty item, so no
                    // row counts as current.
                    AudioItem currentTrack = isPlaying
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    num = activity.playlist.size();
                    // isCancelled() is checked for every item, so the cancel in onStop ends the
                    // loop early.
                    for (i = 0; (i < num) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            uri = trackItem.uri;
                            boolean itemIsCurrent = trackItem.isSameTrack(currentTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                // The file is checked only when the cache folder can be read; without that
                                // check itemExists stays false and the item is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    itemExists = false;
                                    if (cacheReadable) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            itemExists = (new File(cacheItem.fileName).exists());
                                        }
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        reloadRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemExists = false;
                                    if (cacheReadable) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            itemExists = (new File(cacheItem.fileName).exists());
                                        }
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadRequired = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // On Wi-Fi-only setups, queued downloadable tracks are requested
                                // again.
                                if (wifiOnly && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((trackItem.isDownloadable()) && (!trackItem.type.isLiveStream())) {
                                        activity.audioCacheService.requestDownload(trackItem.uri);
                                    }
                                } else if ( ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!isPlaying) || (!itemIsCurrent)) ) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    reloadRequired = true;
                                }
                            }

                            // The current row mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (isPlaying && itemIsCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    reloadRequired = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    reloadRequired = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the download states are reconciled.
                    num = activity.playlist.size();
                    for (i = 0; (i < num) && (!isCancelled()); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);
                        if (trackItem != null) {
                            uri = trackItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    itemExists = false;
                                    if (cacheReadable) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            itemExists = (new File(cacheItem.fileName).exists());
                                        }
                                    }
                                    if (!itemExists) {
                                        activity.audioCacheService.markDownloaded(uri, false);
                                        reloadRequired = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    itemExists = false;
                                    if (cacheReadable) {
                                        if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            itemExists = (new File(cacheItem.fileName).exists());
                                        }
                                    }
                                    if (itemExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    reloadRequired = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return reloadRequired;
        }

        /**
         * Refreshes the list if any item's state was changed.
         *
         * @param result The result of calling {@link #doInBackground}.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean reloadRequired = (Boolean) result;
            // A cancelled run never touches the list, even if it finished its work.
            if (!isCancelled() && reloadRequired && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Handles the return from the write settings screen.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult().
     * @param resultCode The integer result code returned by the child activity.
     * @param data An Intent object, which can be used to return information back.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses to open the write
        // settings screen.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // If we have a pending ringtone request then process it.
                if ((pendingRequestCode != -1) && (pendingRequestArg != -1)) {
                    requestRingtonePermission(pendingRequestCode, pendingRequestArg);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestArg = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request permission from the user to write to external storage so we can write the ringtone
     * if permission hasn't already been granted.
     *
     * @param type The type of ringtone (1 = Ringtone, 2 = Notification, 3 = Alarm)
     * @param trackIndex The audio item index within the playlist.
     */
    private void requestRingtonePermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestArg = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission.
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Prompt the user for permission.
                                    ActivityCompat.requestPermissions(Audio540737.this,
                                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingRequestArg = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                        }
                    }
                );
            } else {
                // The result of the request is handled in onRequestPermissionsResult().
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu types 1/2/3 to the RingtoneManager types, which setRingtoneOf and
            // getRingtoneTypeLabel expect; alarm is TYPE_ALARM (4), not 3.
            switch (type) {
                case 1:
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOf(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestArg = -1;
        }
    }

    /**
     * Check the permission request result and set the ringtone if the request was granted.
     *
     * @param requestCode The type of ringtone (1 = Ringtone, 2 = Notification, 3 = Alarm)
     * @param permissions The requested permissions
     * @param grantResults The grant results for the requested permissions
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // grantResults is empty when the permission request is interrupted, so the length
                // check comes before index 0.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // The row comes from pendingRequestArg, set when the request started. That
                    // field is not saved in onSaveInstanceState, so after recreation it is -1 and
                    // setRingtoneOf shows the "could not get selected item" toast.
                    setRingtoneOf(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOf(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneOf(pendingRequestArg, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Both pending fields are cleared for every result, granted or not, so a later result
        // cannot reuse a stale row.
        pendingRequestCode = -1;
        pendingRequestArg = -1;
    }

    /**
     * Attempts to set the given audio item as the ringtone of the given type.
     *
     * @param trackIndex Index of the audio item to use.
     * @param ringtoneType The RingtoneManager type of sound to set.
     */
    private void setRingtoneOf(final int trackIndex, final int ringtoneType) {
        final String state = Environment.getExternalStorageState();
        // External storage must be mounted before a sound can be set.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            // An out-of-range row gives null and shows the "could not get selected item" toast.
            final AudioItem trackItem = (playlist.isValidIndex(trackIndex)) ? playlist.getItem(trackIndex) : null;
            if (trackItem != null) {
                // Live streams can't be used.
                if (trackItem.type.isLiveStream()) {
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Don't set a ringtone if we don't have phone service.
                if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG
                    ).show();
                    return;
                }

                // Start up the service so we don't freeze the main UI.
                final Intent notifyIntent = new Intent(this, SetRingtoneService.class);
                // The item travels as a Parcelable, as in onSaveInstanceState.
                notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_ITEM", trackItem);
                notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                notifyIntent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(notifyIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the label for a ringtone type.
     *
     * @param type The ringtone type.
     *
     * @return Returns the corresponding label
     * @throws IllegalArgumentException If the type is not a ringtone, notification or alarm type.
     */
    private String getRingtoneTypeLabel(final int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only RingtoneManager constants are accepted. Passing a menu type such as 3
                // (alarm) throws here instead of returning a label.
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(id);
    }

    /**
     * Use this check to determine whether or not the device supports mobile phone service.
     *
     * @return Returns true if the device supports a mobile network or the telephony service
     * isn't available, false if not.
     */
    private boolean hasPhoneService() {
        // Counts as having phone service when no TelephonyManager is available.
        boolean result = true;
        final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Returns the list of names of the parent classes.
     * @return The parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540737_activity_title);
    }

    /**
     * Gets the name of the analytics event for this activity.
     *
     * @return The event name.
     */
    private static String getEventName() {
        // Always "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reloads the content ad banner once ads are ready.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Start the audio service playing the given track.
     *
     * @param index Which song to play.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Nothing is played without an adapter row or a bound service, although the playlist's
        // index has already moved.
        AudioItem trackItem = (adapter != null) ? adapter.getItem(index) : null;
        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            titleView = null;

            // The bind reuses the play intent; BIND_AUTO_CREATE creates the service if needed.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Makes the audio service use the given playlist, keeping the current track if the service
     * was playing an equivalent playlist.
     *
     * @param newPlaylist The playlist to hand to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list does not match the current playlist but is the same list
                // as the new one, the playing track is carried over. Example: the service plays
                // item X at index 3 and the new list holds X at 5, so the new list's current index
                // becomes 5.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item is the one the service
                    // is playing. Otherwise the new list is searched by item, then by URI.
                    if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service has any playlist.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Updates the UI for the current service state and playing track, if any.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingPlaylist())) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // Title
                    if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Position
                    final int newPosition = audioService.getPosition();
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        setCurrentTime(TimeFormatter.format(newPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    // Duration
                    final int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    final String timeString = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTime(timeString);

                    // If we're currently playing, update the progress bar
                    if (audioService.isPlaying()) {
                        // progressUpdater reposts itself every 1000 ms while the service keeps
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Allows the user to drag the progress bar to seek to another spot in the track
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, and only when the service plays this list. The
                        // elapsed label follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Make the seek bar appear empty and disabled
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                // There's nothing playing so we have to stop blinking.
                stopProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows either the play or the pause button.
     *
     * @param playing true to show the pause button, false to show the play button.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Only show the pause button if the service is playing our playlist.
        playing = ((playing) && (isPlayingPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates the progress every second while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null)) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);

                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        // ProgressBar clamps -1 to its minimum, so the bar shows empty.
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Sets the passed in time value on the assigned view, if we have one.
     *
     * @param time A string showing the current time position of the player.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Sets the passed in time value on the assigned view, if we have one.
     *
     * @param time A string showing the total time of the track being played.
     */
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * The text last shown in the title view.
     */
    private String statusText;

    /**
     * Sets the passed in text on the title view, if we have one.
     *
     * @param text A string showing the current play state or title of the track being played.
     */
    private void setTrackTitle(String text) {
        // The text is recorded even without a view, so onSaveInstanceState can save it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Stops the blinking of the elapsed time and shows it again.
     */
    void stopProgressBlink() {
        // Does nothing until the time view has been found.
        if ((progressBlinker != null) && (currentTimeView != null)) {
            progressBlinker.stop();

            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Scrolls the track info dialog back to its top the next time it is shown.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the finished track info lookup.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     *
     * @param maxAgeMillis The maximum allowed age, in milliseconds, of the saved playlist.
     */
    private void loadPlaylist(final long maxAgeMillis) {
        final Intent notifyIntent = new Intent(
                "com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.LOAD",
                null,
                this,
                Audio540737_PlaylistManager.class
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
                "Audio540737_playlist.json"
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis
        );
        startService(notifyIntent);
    }

    /**
     * Shows the track info dialog for the given item.
     *
     * @param item The audio item being shown.
     * @param result Stream information about the track.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // Compared by reference with DownloadResult.empty(). Only a real result fills in
                    // the listener and bitrate lines.
                    if ((result != null) && (result != DownloadResult.empty())) {
                        final String NEWLINE = System.getProperty("line.separator");

                        trackInfoTitle = result.getDescription().length() > 0
                            ? item.title + NEWLINE + NEWLINE + result.getDescription()
                            : item.title;

                        // A non-zero status is shown as online, zero as offline.
                        String status = getString((result.status != 0)
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline);
                        trackInfoShoutcast = status + NEWLINE
                            + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + NEWLINE
                            + getString(R.string.metadata_peak_listeners, result.peakListeners) + NEWLINE
                            + getString(R.string.metadata_max_listeners, result.maxListeners) + NEWLINE
                            + getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Stream info has no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * Checks whether the given page differs from the last bad one.
     *
     * @param uri The stream uri to check.
     *
     * @return true if it's new, false if it's not
     */
    private boolean isNotLastBadUri(final String uri) {
        boolean result = false;

        if (uri != null) {
            // A null page counts as not new, so a null URI never starts a lookup.
            result = !uri.equals(lastBadUri);
        }

        return result;
    }

    /**
     * Updates the shuffle icon for the given shuffle mode.
     *
     * @param shuffleMode the current playlist shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            // SHUFFLE keeps the current drawable with the normal color. Other modes use the
            // shuffle icon with the accent color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;
            }

            imageButton.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Updates the repeat icon for the given repeat mode.
     *
     * @param repeatMode the current playlist repeat mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;
            }
            imageView.setColorFilter(
                color,
                PorterDuff.Mode.SRC_IN
            );
        }
    }

    /**
     * Asks the playlist manager service to expand the playlist.
     */
    private void expandPlaylist() {
        final Intent notifyIntent = new Intent(
                "com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio540737_PlaylistManager.class
        );

        final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.id = "Audio540737/playlist_982379_856181_540737";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.name = getClass().getName();
        // The manager's current playlist is set before the service starts, using the same id as
        // onCreate.
        Audio540737_PlaylistManager.setCurrentPlaylist(expander.build());

        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540737_track_files
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540737_track_titles
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540737_track_descriptions
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540737_track_types
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
                "Audio540737_playlist.json"
        );
        // The manager saves after expanding, so PLAYLIST_EXPANDED does not save again.
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(notifyIntent);

        // The refresh progress is hidden on PLAYLIST_EXPANDED or ERROR_EXPANDING.
        showRefreshAction();
    }

    /**
     * Asks the playlist manager service to save the current playlist.
     */
    private void savePlaylist() {
        final Intent notifyIntent = new Intent(
                "com.lorvivex.freekidssongsoffline.Audio540737.PlaylistManager.action.SAVE",
                null,
                this,
                Audio540737_PlaylistManager.class
        );
        notifyIntent.putExtra(
                "com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME",
                "Audio540737_playlist.json"
        );
        // The manager saves whatever list is current, so it is set just before starting.
        Audio540737_PlaylistManager.setCurrentPlaylist(playlist);
        startService(notifyIntent);
    }

    /**
     * Shows the refresh action, or remembers to do so once the menu item exists.
     */
    private void showRefreshAction() {
        // Without a menu item yet, progressRunning records the request; onCreateOptionsMenu
        // replays it.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            progressRunning = false;
        } else {
            progressRunning = true;
        }
    }

    /**
     * Hides the refresh action.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressRunning = false;
    }

    /**
     * Gives the current playlist to the list adapter, restores the list position and starts
     * any pending auto-play.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and afterwards just receives the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio540737
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restores the position saved by savePlaybackState in the same per-activity file.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play starts only when the service is stopped, or paused on another list.
                // autoPlayTrack is cleared either way.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * Gets the preferences object that stores the shuffle and repeat modes.
     *
     * @return A SharedPreferences object to use when saving preference data.
     */
    private SharedPreferences getPreferences() {
        // A named preferences file, so every screen that opens this name shares the same shuffle
        // and repeat modes. This is not the per-activity file that Activity.getPreferences(int)
        // returns.
        return getSharedPreferences("com.lorvivex.freekidssongsoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Checks to see if the app is allowed to write system settings.
     *
     * @return true if the app can write settings, false if not.
     */
    private boolean canWriteSettings() {
        boolean writeSettings = true;

        // Below API 23 the permission is granted at install time; Settings.System.canWrite exists
        // from API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            writeSettings = Settings.System.canWrite(this);
        }

        return writeSettings;
    }

    /**
     * Asks the user to allow the app to change system settings so we can set the ringtone.
     *
     * @param type The type of ringtone (1 = Ringtone, 2 = Notification, 3 = Alarm)
     * @param trackIndex The audio item index within the playlist.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRequestCode = type;
        pendingRequestArg = trackIndex;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Open the system screen for the write settings permission.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens this app's own entry in the settings screen.
                            intent.setData(Uri.parse("package:com.lorvivex.freekidssongsoffline"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRequestArg = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingRequestArg = -1;
                }
            }
        );
    }

    /**
     * Displays the given string as a toast message.
     *
     * @param text The text that will be shown when the toast appears.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                // One toast is reused, so rapid messages replace each other instead of queueing.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Displays a dialog with OK and Cancel buttons.
     *
     * @param message The question the user is being asked.
     * @param listener The listener for both buttons.
     * @param cancelListener The listener that handles the dialog being cancelled.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener; `which` tells them apart.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
}
