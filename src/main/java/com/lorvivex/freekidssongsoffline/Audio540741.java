/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives playback through a bound AudioService while a bound AudioCacheService tracks downloads.
 * onStart binds both services and registers three local broadcast receivers. onStop may save the
 * playlist, then unbinds the services and unregisters the receivers. Between those two calls,
 * service callbacks, receivers, menus and click handlers all share the playlist, audioService and
 * audioCacheService fields. Shuffle and repeat modes persist in shared preferences and are pushed
 * to both the local playlist and the service playlist. Per-track context menus start track info
 * lookups, ringtone setting after permission checks, sharing and cache operations.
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
 * The activity is the click listener for the player buttons it registers in onCreate. It is also
 * the adapter's track-click and context-menu listener, so PlaylistAdapter calls back into
 * onTrackClicked and onCreateItemContextMenu.
 */
public class Audio540741 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener {

    // Session data
    private static boolean enabled = true;
    /**
     * This checker is shared by all instances of the activity. isParentReachable asks it about
     * reachability with the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // Song metadata
    String trackInfoTitle;
    /**
     * applyTrackInfo sets album, artist and year to empty strings, which makes onPrepareDialog
     * hide their rows. They are still saved to and restored from the instance state.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    /**
     * This is the multi-line listener and bitrate summary that applyTrackInfo builds from a
     * DownloadResult. It is empty when there is no result.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Toolbar data
    int appNameIndex = -1;
    /**
     * Holds the swatch color from onToolbarSwatchReady, which is applied to the music controls
     * background. It keeps its old value when the swatch is -1.
     */
    private int toolbarColor;
    /**
     * Tint for play, pause, prev, next and the time and title text. applyThemeColors replaces this
     * starting value during onCreate.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors derives
     * it from activeColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Holds the last text given to setTrackTitle. It is compared with R.string.no_track to decide
     * whether the title may be replaced, and it is saved with the instance state.
     */
    private String statusText;

    // Services
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop. Together with
     * serviceBinding it stops onStart and playTrackAt from binding twice, and it tells onStop
     * whether to unbind.
     */
    private boolean serviceBound = false;
    /**
     * Set whenever bindService is called for playback and cleared only in onStop, so it stays true
     * after the connection arrives.
     */
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection. Several context-menu actions fall back to starting AudioCacheService
     * with an Intent while this is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * A new task is started on each cache connection; onStop cancels it before the cache service
     * is unbound.
     */
    private CacheSyncTask cacheSyncTask;

    // Receivers
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Each receiver field is null while it is unregistered. onStart creates and registers only the
     * null ones, and onStop unregisters them and sets them back to null, so each receiver is
     * registered at most once.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Broadcasts
    private LocalBroadcastManager localBroadcastManager;

    // UI values
    private View trackInfoView;
    int trackInfoScrollY;              // used to restore scroll position of track info
    boolean showingTrackInfo;          // track info dialog is visible
    AudioItem pendingTrackItem;        // used to cancel metadata dialog
    TrackInfoTask trackInfoTask;       // load track info in the background
    volatile String lastBadUri;       // used to stop trying to retrieve Shoutcast data

    // UI views
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Held only while the options menu shows the refresh item. startRefreshAnimation expands its
     * action view; while it is null, the request is remembered in refreshAnimating instead.
     */
    private MenuItem refreshMenuItem;

    // UI menu preferences and state
    private boolean refreshAnimating;
    /**
     * Tells whether the track resources describe a playlist that Audio540741_PlaylistManager must
     * expand. It decides between building the playlist locally and loading it asynchronously.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it.
     */
    private boolean needsRefresh;
    /**
     * Asks for track 0 to play once both the playlist and the service are available. onCreate
     * resets it, and the handlers that act on it clear it after one try.
     */
    private boolean autoPlayPending;
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * These flags decide which context menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on. The ringtone entry additionally needs hasPhoneService to
     * return true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Display rotation captured once at the end of onCreate.
     */
    private int screenRotation = -1;

    // Playlist
    private Playlist playlist;

    // Player views
    private SeekBar seekBar;
    /**
     * These views are looked up on first use. onStop clears trackTitleView and seekBar so they are
     * looked up again after the activity restarts.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Service UI values
    private int pendingRingtoneType = -1;
    /**
     * pendingRingtoneType (1 ringtone, 2 notification, 3 alarm) and pendingTrackIndex hold a
     * ringtone request while a permission dialog or the write-settings screen is open. A value of
     * -1 means there is no request, and the dialog, result and permission handlers reset both to
     * -1 once they are done with it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Track index taken from the launching Intent's AutoPlayTrack extra, with -1 meaning none.
     * Whichever of refreshPlaylistAdapter and the playback connection sees it first with the
     * playlist and service ready consumes it.
     */
    private int autoPlayTrack = -1;
    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheApi pendingPlaylistLoader;

    // Utility
    private Toast toast = null;
    /**
     * blinkTimer flips this on each tick, so the current time alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * The Handler is created on the thread that constructs the activity, so posted runnables run
     * on the main thread. showTrackInfo and onPrepareDialog rely on this to reach dialogs from
     * lookup callbacks.
     */
    private final Handler mainHandler = new Handler();

    // Service listeners
    private ServiceConnection playbackConnection = new ServiceConnection() {

        // The service instance comes from the binder's serviceReference. The null checks below
        // cover a null result.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Update the UI
            refreshPlaybackUi();

            // When the app reconnects to a service that is already paused on this playlist, the
            // time display starts blinking again, as the Paused broadcast would make it.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // Make sure our playlist is what the service is playing
            if (playlist != null && audioService != null) {
                // Is there a playlist in the service?
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service takes this playlist with play-when-loaded off, so the first
                // bind hands over the list without starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenLoaded(false);
                } else {
                    // There is a playlist in the service
                    if (playlist.isSameAs(servicePlaylist)) {
                        // When both playlists describe the same list, the activity adopts the
                        // service's object, so the current index and player state the service
                        // keeps are the ones this screen sees.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setPlayWhenLoaded(false);

                        // Refresh the adapter to get any changed values for the new objects
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // Handle pending autoplay
                if (autoPlayTrack >= 0) {
                    // An explicit track from the launching Intent wins over autoPlayPending. Both
                    // are cleared so the playback request runs only once.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons follow the modes read through getShuffleMode and getRepeatMode, which come
            // from the saved preferences.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioService keeps its reference here; only onDestroy sets it to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // These two cache-file calls run before CacheSyncTask is created, so the task sees the
            // cache as they leave it.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540741_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540741.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingPlaylistLoader = null;
        }
    };

    /**
     * Each tick flips the current-time view's visibility. With blinkVisible false the tick hides
     * the view, and the next tick shows it again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Ticks do nothing until setCurrentTimeText or stopBlinking has a current-time view to
            // act on.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reschedules itself only while the service
     * reports that it is playing, so it ends by itself after a pause or a stop.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means there is none. The bar is then set to that value and
                    // the label reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // The delayed post goes through the seek bar, so the next update also runs
                        // on the main thread.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Examples: title "Song", artist "A", album "B", year "1999" gives "Song (A, B, 1999)".
     * Without an artist it gives "Song (B, 1999)", with only a year "Song (1999)", and with none
     * just "Song". When the item shows its URI, the URI follows after a space. Without a title the
     * URI alone is used. The result goes through R.string.listening_to; an empty title stays
     * empty.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // The parenthesised part is added only if at least one of artist, album and year
                // is non-empty.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else {
                        // Without an artist the album comes first, and the year follows it after a
                        // comma; with neither artist nor album, the year stands alone.
                        if (!hasAlbum) {
                            if (hasYear) {
                                name += year;
                            }
                        } else {
                            name += album;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        }
                    }
                    name += ")";
                }

                if (item.showsUri()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
                title = name;
            } else {
                // An item without a title falls back to its URI. If that is also empty, the method
                // returns an empty string, which the share handlers replace with the app name.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    title = item.uri;
                }
            }
        }

        // The empty case skips the string resource, so callers can test length() == 0 to detect
        // it.
        return title.length() > 0 ? getString(R.string.listening_to, title) : title;
    }

    /**
     * Saves the request first. Without WRITE_EXTERNAL_STORAGE it asks for the permission, showing
     * a rationale dialog when the platform says one is due; with the permission held, it starts
     * SetRingtoneService at once. The ringtone type doubles as the permission request code, which
     * onRequestPermissionsResult maps back to a RingtoneManager type.
     */
    private void setRingtoneWithPermission(int pendingType, int pendingTrackIndex) {
        // Save the type and index in case we need it after we get the permission
        pendingRingtoneType = pendingType;
        this.pendingTrackIndex = pendingTrackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog's OK button requests the permission, using the saved type
                // as the request code. Cancel, a dismiss or any other button drops the pending
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // No permission so give up
                                        pendingRingtoneType = -1;
                                        Audio540741.this.pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Ask for the permission
                                        ActivityCompat.requestPermissions(Audio540741.this,
                                                new String[]{Manifest.permission
                                                        .WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        // Canceled so give up
                                        pendingRingtoneType = -1;
                                        Audio540741.this.pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Canceled so give up
                                pendingRingtoneType = -1;
                                Audio540741.this.pendingTrackIndex = -1;
                            }

                        }
                );
                return;
            }
            // No explanation needed, we can request the permission
            ActivityCompat.requestPermissions(this, new String[]{
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingType);
            // The grant arrives later in onRequestPermissionsResult, which reads
            // pendingTrackIndex, so the pending fields must stay set on this path.
            return;
        }

        // We have permission so set the ringtone
        switch (pendingType) {
            // Type 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM. Any other
            // value sets nothing.
            case 1:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Once the request is handled here it is finished, so both pending values go back to -1.
        pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks Audio540741_PlaylistManager to load Audio540741_playlist.json, passing age as the
     * maximum age in milliseconds. The outcome arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PLAYLIST_NOT_LOADED makes it call
     * expandPlaylist.
     */
    private void loadPlaylistWithMaxAge(long age) {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.action.LOAD", null,
                this, Audio540741_PlaylistManager.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540741_playlist.json");
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Fills the trackInfo fields that onPrepareDialog shows in dialog 2. A real result puts its
     * description under the title and builds a five-line stats block: status, current and unique
     * listeners, peak, maximum and bitrate. A null result, or the DownloadResult.empty() instance,
     * leaves only the title and empty stats.
     */
    private void applyTrackInfo(AudioItem item, DownloadResult result) {
        // Audio info
        if (result != null && result != DownloadResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if (result.getDescription().length() > 0) {
                // The two line separators leave a blank line between the title and the
                // description.
                trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getDescription();
            } else {
                trackInfoTitle = item.title;
            }

            StringBuilder stringBuilder = new StringBuilder();
            // A non-zero status selects the online text, and zero selects the offline text.
            stringBuilder.append(getString(result.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_max_listeners, result.maxListeners));
            stringBuilder.append(lineSeparator);
            stringBuilder.append(getString(R.string.metadata_bitrate, result.bitrate));
            trackInfoShoutcast = stringBuilder.toString();
        } else {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description comes from the item, not from the download result.
        trackInfoDescription = item.description;
    }

    /**
     * Called when a lookup ends. It clears the task and the pending item at once, so a later
     * cancel of the progress dialog does nothing. It then posts the dialog work to the main
     * thread.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        pendingTrackItem = null;

        if (mainHandler != null) {
            mainHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // Make sure there is no progress dialog showing
                    removeDialog(3);

                    // The fields are filled before showDialog(2) because onPrepareDialog reads
                    // them when the dialog is shown.
                    applyTrackInfo(item, result);

                    // Start at top of track info
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNotLastBadUri(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with the active color. SEQUENTIAL and any
     * other mode reset the shuffle drawable and tint it with the inactive color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    ib.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist, then to the service playlist, then to the icon and
     * the preferences. Switching to SHUFFLE reorders the local list and redraws the adapter. The
     * service list is shuffled again only when it does not hold the same tracks as the local one,
     * or when there is no local playlist.
     */
    private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Update model
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        // Update service
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameTracks(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Update player view
        updateShuffleIcon(shuffleMode);

        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                // The mode is stored by its enum name under PLAYLIST_MODE, and getShuffleMode
                // parses it back with valueOf, so renaming an enum constant breaks stored values.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread before the method goes on.
                editor.commit();
            }
        }

        // Show message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat drawable in the inactive tint, and ONE_TRACK shows the repeat-one
     * drawable in the active tint. ALL_TRACKS shows the plain drawable in the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike setPlaylistMode, this goes through the service's own setRepeatMode instead of writing
     * to the service playlist, while the local playlist field is set directly.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Update service
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update model
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // Update player view
        updateRepeatIcon(repeatMode);

        // Make it persistent
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            SharedPreferences.Editor e = sp.edit();
            if (e != null) {
                // Stored by enum name under REPEAT_MODE; getRepeatMode reads it back with valueOf.
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }

        // Show message if provided
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE). The cancel listener covers dismissal without any
     * button, such as the back key.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * One of the two buttons is shown and the other is gone. Pause shows only when isPlaying is
     * true and the service is on this screen's playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean show = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns false both for a null URI and for the URI last marked bad, so callers fetch only
     * non-null URIs that have not failed before.
     */
    private boolean isNotLastBadUri(String uri) {
        return (uri != null) && (!uri.equals(lastBadUri));
    }

    /**
     * Used when canWriteSettings is false. OK opens the system write-settings screen for this
     * package with request code 50, and onActivityResult then retries with the saved type and
     * index. Cancel or a dismissal drops the request.
     */
    private void requestWriteSettingsPermission(int type, int currentIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = currentIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // No way to set the ringtone so give up
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.lorvivex.freekidssongsoffline"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                // Canceled so give up
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Canceled so give up
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /***
     * Hands the given playlist to the service, keeping the track the service is on
     * selected when the service plays the same playlist.
     *
     * @param replacement The new <code>Playlist</code> object
     */
    private void syncWithService(Playlist replacement) {
        if (audioService != null && replacement != null) {

            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {

                Playlist.ensureLoaded();
                // If the service already plays a list matching the current one, the index search
                // is skipped and only the player state is copied. If the service plays something
                // that is not the same as the replacement, the method returns without handing the
                // replacement over.
                if (!servicePlaylist.matches(playlist)) {
                    if (servicePlaylist.isSameAs(replacement)) {
                        // The service playlist's own index is trusted only when it points at the
                        // item the service reports as current. Otherwise the current item is
                        // searched for in the replacement, first as an object and then by URI.
                        int servicePos = servicePlaylist.getCurrentIndex();
                        if (servicePos == -1 ||
                                !AudioItem.areSame(servicePlaylist.getItem(servicePos),
                                        audioService.getCurrentItem())) {
                            // Need to find it
                            AudioItem serviceItem = audioService.getCurrentItem();
                            if (serviceItem != null) {
                                servicePos = replacement.indexOf(serviceItem);
                                if (servicePos == -1) {
                                    servicePos = replacement.indexOfUri(serviceItem.uri);
                                }
                            } else {
                                servicePos = -1;
                            }
                        }
                        // An index of -1 or out of range leaves the replacement's current index
                        // unchanged.
                        if (replacement.isValidIndex(servicePos)) {
                            replacement.setCurrentIndex(servicePos);
                        }
                    } else {
                        return;
                    }
                }
                // The replacement takes the service's player state, which savePlaylistState later
                // stores under playerState.
                replacement.playerState = audioService.getPlayerState();
            }

            // Reached when the service has no playlist, when its list matches the current one, or
            // when its list is the same as the replacement.
            audioService.setPlaylist(replacement);
            audioService.startIndex = 0;
        }
    }

    /**
     * One Toast is reused for every message, so a new message replaces the text of the toast on
     * screen instead of queuing another.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A swatchColor of -1 means no color was given: activeColor then comes from the toolbar
     * theme's control color when that theme attribute resolves, and otherwise keeps its value.
     * inactiveColor starts equal to activeColor and is replaced by the theme's inactive variant
     * when the toolbar theme exists.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getControlColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.wrapTheme(this, toolbarThemeId), activeColor);
        }

        // Apply them
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint; updateShuffleIcon and updateRepeatIcon
        // switch them to the active tint according to the mode.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /***
     * Helper method to request a ringtone set
     */
    private void startSetRingtoneService(int index, int type) {
        // Nothing is written without mounted external storage. The toast names the sound type
        // through getRingtoneTypeName, which throws for anything other than the three
        // RingtoneManager types.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem selectedItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
                }
                if (selectedItem != null) {
                    // A live stream cannot be set as a sound, so it only gets a message.
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this
                                , getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type))
                                , Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // A ringtone needs hasPhoneService to be true; notification and alarm
                        // sounds do not.
                        boolean isPhone = hasPhoneService();
                        if (!isPhone && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        } else {
                            // SetRingtoneService receives the item, the playlist folder and the
                            // RingtoneManager type. Its outcome comes back to setRingtoneReceiver
                            // as a RINGTONE_SET or ERROR broadcast.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_ITEM", selectedItem);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type))
                    , Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Selects index i in the local playlist, hands the playlist to the service and sends the play
     * action with that index. If the adapter has no item at i or the service is not connected,
     * nothing is sent, but the local index has still changed.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        AudioItem item = null;

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(i);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenLoaded(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", i);
                startService(intent);

                // With the title view cleared, refreshPlaybackUi replaces the title with the
                // service's now-playing text on its next run.
                trackTitleView = null;

                // Playing while unbound binds with the same play Intent, and onServiceConnected
                // then refreshes the UI.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playbackConnection, BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is updated even when the view is missing, so later checks against
     * R.string.no_track still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        // Set up a reference to the view object
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Gives Audio540741_PlaylistManager a playlist built without tracks, then asks it to expand
     * the tracks named by the resource arrays and save the result to JSON. Completion arrives as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the refresh animation
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio540741_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio540741/playlist_982379_856181_540741";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The class name serves as the playlist id, as it does for the playlist built locally in
        // onCreate.
        builder.id = getClass().getName();
        Playlist list = builder.build();
        Audio540741_PlaylistManager.setCurrentPlaylist(list);

        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio540741_track_files);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio540741_track_titles);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio540741_track_descriptions);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio540741_track_types);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540741_playlist.json");
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter the first time and rebinds it afterward, scrolls back to the saved
     * position, then handles a pending autoplay if the service is connected.
     */
    private void refreshPlaylistAdapter() {
        if (playlistView == null) {
            return;
        }

        // Set our playlist
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio540741));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // savePlaylistState writes listIndex; when no value is stored, the list scrolls to the
            // top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean distinctPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||. Autoplay happens when the service is stopped, or
                // when it is paused on a different playlist. The request is cleared either way, so
                // it is tried once.
                if (audioService.isStopped() ||
                        audioService.isPaused() && distinctPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track, playback starts at 0 only when autoPlayPending is
                // set; otherwise the method stops here.
                if (!autoPlayPending) {
                    return;
                }
                boolean distinctPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        audioService.isPaused() && distinctPlaylist) {
                    playTrackAt(0);
                }
            }
            // When audioService is null this is skipped and the flags stay set for
            // onServiceConnected to handle.
            autoPlayPending = false;
        }
    }

    /**
     * This file is opened under a fixed name, unlike getPreferences, which is per activity.
     * Shuffle and repeat modes live here, while the scroll position lives in the activity
     * preferences.
     */
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.lorvivex.freekidssongsoffline.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored preference wins, and with nothing stored the result is OFF. A stored name that is
     * not a RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode result = null;

        // Prefer player preference as it is the most up to date
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            result = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        // Fall back to playlist
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }

        return result;
    }

    /**
     * The stored preference wins, and with nothing stored the result is SEQUENTIAL. A stored name
     * that is not a ShuffleMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode result = null;

        // Prefer player preference as it is the most up to date
        SharedPreferences sp = getPlayerPreferences();
        if (sp != null) {
            result = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        // Fall back to playlist
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return result;
    }

    /**
     * Saves the first fully visible row (or 0 when no row is fully visible), plus the playlist's
     * player state and current index, into the activity's own preferences. It is called from
     * onPause and before a refresh, so refreshPlaylistAdapter can scroll back.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Store the current scroll position
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when isSameAs matches this playlist with the service's playlist, whatever the player
     * state. Many UI updates and AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean result = false;
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * Before API level 23 (M) there is no per-app write-settings grant, so the result stays true.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * A device without a TelephonyManager counts as a phone; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasPhoneService() {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            result = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    /**
     * With the menu item present, the action view expands at once and refreshAnimating stays
     * false. Without it, refreshAnimating records the request so onCreateOptionsMenu can start the
     * animation when the menu is built.
     */
    private void startRefreshAnimation() {
        boolean shouldAnimate = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            shouldAnimate = false;
        }
        refreshAnimating = shouldAnimate;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Rebuilds the player controls from the service. On this screen's playlist, the bar is enabled
     * and set to the duration, and the seek listener is installed. Otherwise the controls reset to
     * 0:00 with the no_track title, and the blinking stops.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the title view
                    // was dropped, or the title is unset or shows no_track. So an error message
                    // set from a broadcast stays visible.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Do we have position information?
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    progress = audioService.getDuration();
                    // A duration of -1 means unknown, which shows as 0:00.
                    setTotalTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");
                    // Schedule an update if it's playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek. Changes made by setProgress report fromUser false
                        // and are ignored.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Disable seekbar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Hide pause button
                updatePlayPauseButtons(false);

                // Clear time labels
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                // Stop blinking
                stopBlinking();

                // The rows are rebound because playback is no longer on this playlist.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The SAVE request carries only the filename; the playlist itself is passed through
     * setCurrentPlaylist just before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.action.SAVE", null,
                this, Audio540741_PlaylistManager.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540741_playlist.json");
        Audio540741_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The time is left visible, so stopping during the hidden half of a blink does not leave it
     * hidden.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A new track info dialog starts at the top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * The lookup is over, so a later cancel of dialog 3 no longer applies to it.
     */
    void clearTrackInfoState() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * The adapter's negative positions are ignored; any other position plays at once.
     */
    @Override
    public final void onTrackClicked(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4
     * share), and its item id is the track index. onContextItemSelected decodes both.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // Add track info viewer
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Allow setting as ringtone only if there is Telephony service (phone)
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id. Groups 11 to 19 cover
     * download, cancel, play, pause, stop, position reset and cache deletion. Items with id -1 and
     * unknown groups go to the parent, and every handled group returns true even when a null check
     * skipped its action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem selectedItem;
        switch (item.getGroupId()) {
            case 6:
                // Track info
                if (playlist != null) {
                    // Showing dialog 3 makes onPrepareDialog start the lookup for
                    // pendingTrackItem.
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // Track the pending item in case user cancels
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                // Ringtone
                if (ringtoneEnabled) {
                    // With write-settings access the storage permission is checked next. Without
                    // it, the system settings screen is requested first, and the type and index
                    // wait in the pending fields.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2:
                // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3:
                // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            case 4:
                // Share the item
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        selectedItem = playlist.getItem(trackIndex);
                        if (selectedItem != null) {
                            // An item whose text comes out empty is shared as the listening_to
                            // text filled with the app name.
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppNames.getName(this, appNameIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download and then play
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type
                            .isLiveStream()) {
                        // Two separate ids from IdGenerator keep the two PendingIntents from
                        // replacing each other, because PendingIntents with equal Intents and the
                        // same request code are shared.
                        int nextId = IdGenerator.nextId();
                        Playlist tempPlaylist = this.playlist;
                        String trackTitle = selectedItem.title;
                        // The play Intent targets AudioService by class, so it does not need a
                        // bound service when the download ends. It names the track by index and
                        // the playlist by id and manager prefix.
                        Intent tempPlayIntent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", trackIndex);
                        tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

                        if (tempPlaylist != null) {
                            tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_ID",
                                    tempPlaylist.id);
                        }

                        tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio540741_PlaylistManager.getPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TITLE", trackTitle);
                        }

                        // Add the playlist load intent, which will be executed if it is missing
                        Intent loadPlaylistIntent = Audio540741_PlaylistManager.createLoadIntent(
                                this, "Audio540741_playlist.json");
                        tempPlayIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, nextId, tempPlayIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service gets the request directly; otherwise a
                            // DOWNLOAD Intent starts the service and carries the same autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                Intent autoDownloadIntent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD"
                                        , null
                                        , getApplicationContext()
                                        , AudioCacheService.class);
                                autoDownloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI"
                                        , selectedItem.uri);
                                autoDownloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY"
                                        , true);
                                autoDownloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT"
                                        , pendingIntent);
                                startService(autoDownloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type
                            .isLiveStream()) {
                        Intent autoDownloadIntent;
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(selectedItem.uri);
                        } else {
                            // Start the service to request the item be downloaded
                            autoDownloadIntent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD"
                                    , null
                                    , getApplicationContext()
                                    , AudioCacheService.class);
                            autoDownloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI"
                                    , selectedItem.uri);
                            autoDownloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY"
                                    , false);
                            startService(autoDownloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel download
                if (playlist != null && audioCacheService != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both play the selected track.
            case 14:
            case 15:
                // Play
                playTrackAt(trackIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause
                if (audioService != null && playlist != null) {
                    // Pause, stop and position reset act on the service only when it plays this
                    // playlist and the track is the current one.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenLoaded(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                // Stop
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenLoaded(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 18:
                // Reset position
                boolean didReset = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setPlayWhenLoaded(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        }
                        didReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        didReset = true;
                    }
                    // The list is redrawn only when something was actually reset.
                    if (didReset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete cached file
                if (playlist != null) {
                    selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem != null) {
                        // Without a bound cache service, a DELETE Intent carries the URI to the
                        // service instead.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE"
                                                           , null
                                                           , getApplicationContext()
                                                           , AudioCacheService.class);
                            cacheIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                // Parent class menu items
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Request code 50 comes from requestWriteSettingsPermission. If access is now granted and a
     * request is saved, the flow goes on to the storage permission step; otherwise the saved
     * request is dropped. The result code is not checked, because canWriteSettings reads the
     * actual grant.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Play sends the current local index, or 0 without a playlist. Prev and next step the service
     * when it plays this playlist, and otherwise only move the local selection. Shuffle toggles
     * between two modes, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The service always gets the local playlist before play, which makes this
                    // screen's list the one that plays.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Moving the local selection only redraws the list; nothing starts playing.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Just select the next track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE
                            , getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL
                            , getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // For example, from ONE_TRACK a click moves to ALL_TRACKS and shows
                // repeating_all_songs.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(
                                R.string.repeating_current_song));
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
     * Request codes 1, 2 and 3 are the ringtone types from setRingtoneWithPermission. A grant
     * starts SetRingtoneService for pendingTrackIndex, and the empty result array of a cancelled
     * request counts as a denial. Other codes go to the parent, and the pending request is cleared
     * in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clean up
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The share item is either pinned to the action bar or removed. The refresh item exists only
     * when needsRefresh is set, and refreshMenuItem follows it, so a deferred animation can start
     * here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Get rid of share button
            menu.removeItem(R.id.share);
        }

        // Show refresh options if they are needed
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running track info lookup, interrupting it if it has started, and clears the
     * pending item and the service reference before the base class runs.
     */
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

    /**
     * Returns true for items handled here. Shuffle items, and repeat items when there is no
     * playlist, leave result false so the parent also gets them; the parent's answer then decides.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Assume we will handle this
        boolean result = true;

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                // With a prepared service, the service's now-playing text is used, with the URI
                // appended for items that show it. Otherwise buildNowPlayingText describes the
                // current local track.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                } else {
                    // Default to current playlist position
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);

                startActivity(intent);
                break;
            case R.id.goto_current_track:
                // Jumps only when the service is active on this playlist; otherwise a toast says
                // there is no current track.
                if (audioService != null && !audioService.isStopped() && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The scroll position is saved first, so the rebuilt list comes back to it.
                savePlaylistState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_on:
                // Also passed on to the parent
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                // Also passed on to the parent
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = false;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                // Not handled here
                result = false;
                break;
        }

        if (!result) {
            // Handled in parent
            if (super.onOptionsItemSelected(item)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and player state each time the activity leaves the foreground.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist, the manager's stored status decides the work on return.
        // EXPANDED runs the expansion again, SAVED reloads the file with a one-day maximum age,
        // and other states do nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio540741_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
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
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration change that retains state; onPause resets the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info fields, the dialog state, the bad URI and the refresh flags; onCreate
     * reads them back under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Get any pending track info if available
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        // Used to track bad html so we don't keep retrying
        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Save scroll position if needed
        if (showingTrackInfo && trackInfoView != null) {
            View scrollerView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollerView != null) {
                // The scroll offset is read from the live view only while the dialog is showing;
                // otherwise it is not written, and onCreate restores 0.
                trackInfoScrollY = scrollerView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the playback service at most once (guarded by serviceBound and serviceBinding), binds
     * the cache service, registers any receiver not yet registered, then refreshes the controls.
     * localBroadcastManager must already be set, which onCreate does.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 0 serves as the binding Intent, and
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent intent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start without a guard, and onStop unbinds it every
        // time, which keeps the two calls paired.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED");
            filter.addAction("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED");
            filter.addAction("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.lorvivex.freekidssongsoffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving it.
        if (playlistExpandable && !Audio540741_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The task reads activity.audioCacheService, so it is cancelled before the cache
        // connection is undone.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        unbindService(cacheConnection);
        // Unbinding depends on either flag, so a bind that has not connected yet is also undone.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        // The refresh animation is collapsed and its flag cleared.
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the control bar background as it is. textColor becomes the active tint
     * through applyThemeColors, where -1 means the tint is taken from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio540741_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Sets up the broadcast manager, the control bar and the list, and restores saved dialog and
     * refresh state. It then either loads an expandable playlist through the PlaylistManager or
     * builds the playlist at once from the track resource arrays. If a load is already running,
     * only the flags are set, and the result comes later through PlaylistManagerReceiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean hasSavedState;
        super.onCreate(savedInstanceState);

        // Prepare broadcasts
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the built in action bar title
        setToolbarTitle(R.string.Audio540741_activity_title);

        // The music controls start as a ViewStub and are inflated here, so the button lookups
        // below find their views only after this step.
        ViewStub viewStub = ((ViewStub) findViewById(R.id.music_controls));
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID lets the inflated layout keep its own root id instead of receiving
            // a new one.
            viewStub.setInflatedId(View.NO_ID);
            View contentView = viewStub.inflate();
            if (contentView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Set button listeners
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        // Get a reference to the recycler view and create a layout manager
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that item changes do not alter the view's own size.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameIndex == -1) {
            appNameIndex = AppNames.getNameIndex(this);
        }

        if (savedInstanceState != null) {
            // Restore showing track info
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hasSavedState marks a restore in the middle of track info work, meaning the dialog
            // was showing or a lookup was pending.
            hasSavedState = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                hasSavedState = true;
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
            refreshAnimating =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasSavedState = false;
        }

        Intent initiatingIntent = getIntent();
        if (initiatingIntent != null) {
            // AutoPlayTrack is -1 when the extra is absent, which means no autoplay.
            autoPlayTrack = initiatingIntent.getIntExtra("AutoPlayTrack", -1);
            initiatingIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, the playlist is either requested asynchronously
        // (when expandable) or built synchronously.
        if (!Audio540741_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio540741_track_types,
                    R.array.Audio540741_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // A fresh start passes a maximum age of one day, a
                // restore of track info state passes 0.
                long maxAge = !showingTrackInfo && !hasSavedState ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylistWithMaxAge(maxAge);
            } else {
                // Build the playlist from the track resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio540741/playlist_982379_856181_540741";
                builder = builder.addTracks(this
                        , R.array.Audio540741_track_files
                        , R.array.Audio540741_track_titles
                        , R.array.Audio540741_track_descriptions
                        , R.array.Audio540741_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                // Shuffle and repeat come from the preferences, so the saved modes apply before
                // the adapter is first bound.
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Playlist is loading
            if (savedInstanceState == null) {
                // A fresh start during a load computes expandability again, while a restore keeps
                // the values read from the Bundle.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio540741_track_types,
                        R.array.Audio540741_track_files);
                needsRefresh = playlistExpandable;
            }

            // An expansion in progress shows the refresh animation, which is deferred until the
            // menu exists.
            if (Audio540741_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Setup volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
            Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            screenRotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Checks the shuffle submenu entry that matches the current mode, and the repeat entry that
     * matches the repeat mode, with OFF as the fallback.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Fix check marks for the repeat and shuffle modes
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                item = sub.findItem(mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu sub = item.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = sub.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Dialog 2 is the track info view, kept in trackInfoView so onPrepareDialog and
     * onSaveInstanceState can reach its children. Dialog 3 is a cancellable progress spinner shown
     * during the lookup. Other ids go to the parent.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Provides track info
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);

                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        // Both ways of closing the dialog clear showingTrackInfo, which
                        // onPrepareDialog and onSaveInstanceState test.
                        showingTrackInfo = false;
                    }
                });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });

                dialog = builder.create();
                break;

            // Displayed while loading track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Allow user to cancel
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops only a running lookup; removeDialog(3) makes the next
                        // show build a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stats, description) shows its
     * heading, divider and text only when its field is non-empty. For dialog 3, preparing the
     * dialog starts the lookup: live streams fetch stats through Downloader, assets read metadata
     * from an AssetFileDescriptor, and other items use FileMetadataTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            // Provides track info
            case 2:
                // Be sure we haven't been canceled
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A missing or empty title shows track_has_no_title instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // === Artist ===
                    View headingView = trackInfoView.findViewById(
                            R.id.artist_heading);
                    View dividerView = trackInfoView.findViewById(
                            R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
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

                    // === Album ===
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    dividerView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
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

                    // === Year ===
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    dividerView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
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

                    // === Shoutcast info ===
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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

                    // === Description ===
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    dividerView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                    R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout. Only the
                                // description branch restores trackInfoScrollY.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public final void run() {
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
                break;

            // Displayed while track info loads
            case 3:
                final AudioItem item = pendingTrackItem;
                // With no pending item there is nothing to look up, so an error runnable is posted
                // instead.
                if (item != null) {

                    // Shoutcast
                    if (item.type.isLiveStream()) {
                        // A URI equal to lastBadUri is not fetched again; its info is shown with
                        // empty stats.
                        if (isNotLastBadUri(item.uri)) {
                            pendingTrackItem = item;
                            Downloader downloader = new Downloader(new TrackFetchListener(this, item));
                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        } else {
                            // Known bad html - show the track info without stats
                            showTrackInfo(item, DownloadResult.empty());
                        }
                    } else {
                        pendingTrackItem = item;
                        TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);

                        // Asset
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty playlist folder is put in front, so "song.mp3" in
                                // folder "music" opens "music/song.mp3" from the assets.
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(path);
                                task.execute(afd);
                            } catch (IOException exception) {
                                exception.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (mainHandler != null) {
                                    mainHandler.post(new ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Get the info
                            FileMetadataTask task = new FileMetadataTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    if (mainHandler != null) {
                        mainHandler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Applies service broadcasts to the controls only while the service plays this screen's
     * playlist. State changes set the buttons, blinking, seek bar and title; position changes move
     * the bar; now-playing text updates the title; and errors show their message.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String intentAction = intent.getAction();

            // Ignore unless we are playing
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED".equals(intentAction)) {
                String state = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

                // The state extra is an enum name, so a missing extra or an unknown name makes
                // valueOf throw.
                AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(state);

                // Handle state change
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already counts as playing for the buttons, so pause shows
                        // while the track loads.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blink, and the next Preparing, Playing or Stopped state
                    // ends it through stopBlinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change rebinds the rows.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED".equals(intentAction)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked while the service is
                // stopped and the title is not no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlayerState() == AudioService.PlayerState.Stopped &&
                        (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                    // Clear track text while stopped
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED".equals(intentAction)
                    && "com.lorvivex.freekidssongsoffline.broadcast.ERROR".equals(intentAction)) {
                String errorMessage = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if ("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
            } else if ("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR".equals(intentAction)) {
            }
        }

    }

    /**
     * Takes a loaded or expanded playlist from the manager, keeps the current shuffle and repeat
     * modes, syncs the playlist with the service and rebinds the list. A failed load falls back to
     * expansion, and an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            boolean isSamePlaylist;

            if ("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {
                // Check if the service is using our old playlist
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Save playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the new playlist
                Playlist playlist = Audio540741_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio540741.this.playlist = playlist;
                    // Restore playlist settings
                    Audio540741.this.playlist.repeatMode = repeatMode;
                    Audio540741.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Audio540741.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Always save the results of any loading back to the cache
                    savePlaylist();

                    // A service that was on the old list, or on none, is switched to the new
                    // object even when syncWithService returned early.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio540741.this.playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {
                expandPlaylist();
            } else if ("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {
                // Check if the service is using our old playlist
                isSamePlaylist = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // Save playlist settings
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Get the track list
                Playlist playlist = Audio540741_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio540741.this.playlist = playlist;
                    // Restore playlist settings
                    Audio540741.this.playlist.repeatMode = repeatMode;
                    Audio540741.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Audio540741.this.playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService.setPlaylist(Audio540741.this.playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The animation stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            } else if ("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)) {
                // Nothing to do
            } else if ("com.lorvivex.freekidssongsoffline.Audio540741.PlaylistManager.broadcast.ERROR".equals(intentAction)) {
                String status = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw IllegalArgumentException.
                    PlaylistStatus value = PlaylistStatus.valueOf(status);
                    switch (value) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Runs in the background and reconciles the cache record of each playlist URI with the files
     * on disk and with what the service plays. It returns whether anything changed, so
     * onPostExecute can redraw the list. It reads the activity's fields from a worker thread and
     * stops early when cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute is called.
         */
        Audio540741 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changesMade = false;
            int count;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // File checks require isCacheReadable; while it is false, every downloaded record
                // is treated as missing its file.
                boolean isWifi = ConnectivityUtils.isCacheReadable();
                boolean isOnline = ConnectivityUtils.isOnline();

                if (activity.audioService != null) {
                    // Is it playing our playlist
                    boolean isOurPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

                    // Get the actual state
                    AudioItem serviceItem = isOurPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    // Look for any playlist items the cache is tracking
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        // Is this the current item?
                        boolean isCurrent = item.isSameTrack(serviceItem);

                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A record marked downloaded whose file is gone is unmarked. A record
                            // in DOWNLOADED state that is not marked is either marked or reset to
                            // NONE, depending on the file.
                            if (cacheItem.downloaded) {
                                boolean fileExists = isWifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                    changesMade = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued remote items that are not live streams are requested again
                            // while online.
                            if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isRemote() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isOurPlaylist || !isCurrent)) {
                                // Marked playing but not what the service plays
                                activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changesMade = true;
                            }
                        }

                        // Handle service state if we care
                        if (isOurPlaylist && isCurrent) {
                            CacheItem.CacheState result;

                            // Get corresponding cache state
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    result = CacheItem.CacheState.STREAMING;
                                } else {
                                    result = CacheItem.CacheState.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                result = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }

                            activity.audioCacheService.setItemStatus(uri, result);
                            changesMade = true;
                        }
                    }
                } else {
                    // No service - check any tracked items to make sure the downloaded state is updated
                    count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            if (cacheItem.downloaded) {
                                boolean fileExists = isWifi &&
                                        activity.audioCacheService != null &&
                                        cacheItem.fileName != null &&
                                        cacheItem.fileName.length() > 0 &&
                                        new File(cacheItem.fileName).exists();
                                if (!fileExists) {
                                    activity.audioCacheService.markDownloaded(uri, false);
                                } else {
                                    // File is OK
                                    continue;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = isWifi &&
                                            activity.audioCacheService != null &&
                                            cacheItem.fileName != null &&
                                            cacheItem.fileName.length() > 0 &&
                                            new File(cacheItem.fileName).exists();
                                    if (fileExists) {
                                        activity.audioCacheService.markDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    // Not downloaded
                                    continue;
                                }
                            }
                            changesMade = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cache = activity.audioCacheService;
            }

            // Pass the presence of changes on as a flag
            return new Boolean(changesMade);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean) result;
            // A cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && changesMade && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
