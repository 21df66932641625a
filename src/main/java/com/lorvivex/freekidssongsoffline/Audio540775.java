/*
 * Shows one fixed playlist of audio tracks as a list with a control bar (play, pause, previous,
 * next, seek bar, shuffle and repeat indicators), and drives playback by sending intents to a
 * bound AudioService. The playlist is either built at once from resource arrays or, when the track
 * types make it expandable, loaded or expanded by Audio540775_PlaylistManager, whose results come
 * back as local broadcasts to PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers, and onStop undoes each of these, so every service
 * reference and receiver is only valid between the two. Once bound, the cache connection runs
 * CacheSyncTask to bring each track's download and play state in line with the files on disk and
 * the player. A long press on a row opens a context menu whose group id picks the action: track
 * info dialog, setting the track as ringtone, notification or alarm sound (behind the
 * write-settings and storage permissions), sharing, or a cache action.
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
 * The activity is its own click listener for the control bar and its own row-click and
 * row-context-menu listener for PlaylistAdapter, so all user input arrives at onClick,
 * onTrackClicked and onCreateItemContextMenu.
 */
@SuppressWarnings("unused")
public class Audio540775
    extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ItemContextMenuListener
{
    /**
     * Context menu group ids. Each group id names an action, and the menu item id carries the row
     * position. The ringtone, notification and alarm values 1 to 3 are also used as runtime
     * permission request codes, so onRequestPermissionsResult can tell from the code alone which
     * kind of sound to set.
     */
    private static final int GROUP_ID_RINGTONE = 1;
    private static final int GROUP_ID_NOTIFICATION = 2;
    private static final int GROUP_ID_ALARM = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY_LOCAL = 14;
    private static final int GROUP_ID_PLAY_STREAM = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_RESET_PROGRESS = 18;
    private static final int GROUP_ID_DELETE_DOWNLOAD = 19;
    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission.
     * It differs from the values 1 to 3 that serve as permission request codes, so
     * onActivityResult and onRequestPermissionsResult keep the two flows apart.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    private static boolean enabled = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the fixed key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Lower-casing "Audio" gives "audio", so this always returns "audio_event".
     */
    private static String getEventName() { return "Audio" .toLowerCase() + "_event"; }

    /**
     * -1 means the index has not been looked up yet; onCreate fills it from AppNames once, and the
     * share paths pass it to AppNames.getName for the fallback text.
     */
    int appNameIndex = -1;
    private int toolbarColor;
    /**
     * Which sound type (GROUP_ID_RINGTONE, GROUP_ID_NOTIFICATION or GROUP_ID_ALARM) is waiting for
     * a permission; -1 means nothing is pending. It has to outlive the settings screen and the
     * permission prompt, which return through separate callbacks.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist position of the track to set once the pending permission is granted; -1 means none.
     * It is cleared together with pendingRequestCode on every decline, cancel or completion.
     */
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences in each onStart.
     */
    private PlaybackMode playbackMode = PlaybackMode.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Last text written to the title view, kept even when the view is missing. refreshControls and
     * the receivers compare it with the no_track string to decide whether a title may be replaced,
     * and it is saved across recreation.
     */
    private String statusText;
    /**
     * Color for the control icons and texts; applyThemeColors recomputes it from the toolbar theme
     * or the swatch color.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Color for the shuffle and repeat indicators when their mode is off; applyThemeColors sets it
     * to a blend of the toolbar color and defaultIconColor.
     */
    private int activeIconColor = 0xdfffffff;

    /**
     * The list shown on screen. After onServiceConnected or mergePlaylist it can be the very
     * object the service plays, so cursor moves made here are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, so it can still be non-null after
     * onStop unbinds; callers check isServicePlayingThisPlaylist or null before use.
     */
    private AudioService audioService;
    /**
     * serviceBound is true only after the connection callback; serviceBindRequested is true from
     * bindService until onStop. Together they stop onStart and playTrack from binding the same
     * connection twice and tell onStop whether unbindService is needed.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Sync task started by cacheConnection; onStop cancels it and drops it.
     */
    private Audio540775.CacheSyncTask activeTask;
    private AudioCacheApi cacheRequest;
    /**
     * Root view of the track info dialog, inflated once in onCreateDialog; onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Visibility the next blink tick will apply to the current-time label.
     */
    private boolean blinkVisible = false;
    /**
     * Created when the activity object is built, so it posts to the main thread; the track info
     * callbacks use it to touch views.
     */
    private final Handler handler = new Handler();
    /**
     * True when the track types in the resources make the playlist expandable; then the list comes
     * from the playlist manager rather than being built in onCreate, and onStop saves it. Restored
     * across recreation.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; onCreate sets it
     * false, and onServiceConnected and refreshAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 for none. Consumed by whichever of
     * onServiceConnected or refreshAdapter first finds both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Bound to PlaylistAdapter; CacheSyncTask reads it from its background thread only to reach
     * the adapter in onPostExecute.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item, held only while refreshNeeded is true; expanding its action view
     * shows the refresh progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that refresh progress was asked for before the options menu existed;
     * onCreateOptionsMenu then shows it. Saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean refreshNeeded;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reapplied in
     * onPrepareDialog so a rotated dialog keeps its place.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is on screen; cleared by its OK button and by cancel.
     * onPrepareDialog fills the dialog only when it is set.
     */
    boolean showingTrackInfo;
    /**
     * Texts for the track info dialog. showTrackInfo writes them, onPrepareDialog reads them, and
     * all are saved and restored so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. GROUP_ID_TRACK_INFO sets it before showing the wait
     * dialog; it is saved as a Parcelable so a lookup that was running can start again after
     * recreation.
     */
    AudioItem pendingItem;
    /**
     * Running lookup for the wait dialog; cancelling the dialog, onDestroy and showTrackInfo clear
     * it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri for which live-stream lookups are skipped, compared by isNotLastBadUri. Volatile because
     * lookup callbacks may read it off the main thread; saved and restored across recreation.
     */
    volatile String lastBadUri;

    /**
     * Controls on the bar, found lazily. onStop nulls seekBar and titleView so the next refresh
     * finds them again in the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Connection to AudioService. On connect it takes the service from the binder, refreshes the
     * bar, lines up the service's playlist with this screen's, runs any pending autoplay and
     * repaints the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder's reference may yield null, so every later use below checks audioService
            // first.
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            // Runs before the playlist is reconciled, so the bar reflects whatever the service
            // already holds.
            refreshControls();

            if (audioService != null)
            {
                // A service paused on this list makes the elapsed time blink, as the Paused
                // broadcast would.
                if (isServicePlayingThisPlaylist())
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                    {
                        if (blinker != null)
                        {
                            blinker.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this screen's list, so later play intents with a track
                // index refer to it.
                if (servicePlaylist == null  || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the launching intent wins over the plain autoplay flag;
                // both are cleared so the request runs once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators follow the saved preferences rather than the service, because
            // setShuffleMode and setRepeatMode store every change there.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            // Only the flag is cleared; audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * True when both objects exist and the service's list isSameAs this screen's list, whatever
     * the player state. Receivers, the seek bar, the buttons and prev/next use it so that playback
     * started from another list does not change this screen. It is false until the player
     * connection arrives.
     */
    private boolean isServicePlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Connection to AudioCacheService. On connect it switches the service to the shared cache
     * file, merges this screen's own cache file into it, and then starts CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio540775_cache.dat");
            // The task starts only after both cache calls have returned, so it reads the cache as
            // they leave it. A new task replaces activeTask each time the service connects.
            activeTask = new CacheSyncTask();
            activeTask.activity = Audio540775.this;
            activeTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and hidden; started on pause, and
     * stopBlinking halts it.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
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
     * Stops the blink and forces the label visible, so a stop that lands on a hidden tick does not
     * leave the time blank. It does nothing while the label has not been found.
     */
    void stopBlinking()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Below Android 6.0 (API 23) the write-settings permission is granted at install, so only
     * newer releases need Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on a device
     * without a phone radio, returns false. It hides the ringtone menu entry and blocks setting a
     * ringtone.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * The parent is checked through the shared parentChecker with the fixed key "material".
     */
    @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
    @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }
    @Override protected void setContentView() { setContentView(R.layout.audio_main); }
    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio540775_activity_title);
    }

    /**
     * Reads "REPEAT_MODE" with OFF as default, so a fresh install yields OFF. The playlist,
     * service and OFF fallbacks apply only when getPrefs returns null. A stored name that is not a
     * RepeatMode constant makes valueOf throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String playlistMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(playlistMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    /**
     * Same pattern as getSavedRepeatMode for the key "PLAYLIST_MODE", defaulting to SEQUENTIAL;
     * the playlist and service are only consulted when getPrefs returns null.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String playlistMode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getShuffleMode();
                }
                else
                {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return mode;
    }

    /**
     * Shuffle on is drawn in defaultIconColor and keeps its current drawable; sequential and any
     * other mode reset the icon and use the blended activeIconColor, so the muted color means off.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE:
                {
                    imageButton.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, repaints the indicator,
     * stores it in preferences and toasts the message. Switching to SHUFFLE reorders the local
     * list at once and refreshes the rows so the new order shows.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        Playlist oldPlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (oldPlaylist != null)
        {
            oldPlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // When the service's list has the same tracks as this screen's, as after
                // onServiceConnected adopted it as one object, it is not shuffled a second time.
                if (playlist == null || !oldPlaylist.hasSameTracks(playlist))
                {
                    oldPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getSavedShuffleMode right after, as onClick
                // and onPrepareOptionsMenu make, sees the new value.
                editor.commit();
            }
        }

        // The options-menu path passes null and so changes the mode without a toast; the indicator
        // buttons pass a message.
        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }
    }

    /**
     * Both repeat-on modes are drawn in defaultIconColor with their own icon (repeat-one for
     * ONE_TRACK); OFF and any other mode use the plain repeat icon in the blended activeIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default:
                {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Pushes the mode to the service first, then this screen's list, the indicator and
     * preferences. Unlike setShuffleMode it does not touch the service's list object; the service
     * is told through setRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
        {
            showToast(toastMessage);
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist; the answer comes back as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. onCreate passes 0 while
     * track info is showing and DateUtils.DAY_IN_MILLIS (86,400,000 ms) otherwise; onRestart
     * passes the day value.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.LOAD", null, this, Audio540775_PlaylistManager.class);

        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540775_playlist.json");
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Rebuilds the list from the four resource arrays through the playlist manager. An empty shell
     * with the saved modes and this class name as id is stored with setLastPlaylist before the
     * service starts, and the manager is told to save after expanding. Refresh progress stays on
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio540775_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio540775/playlist_982379_856181_540775";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.id = this.getClass().getName();
        Playlist playlistFromResources = builder.build();
        Audio540775_PlaylistManager.setLastPlaylist(playlistFromResources);

        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio540775_track_files);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio540775_track_titles);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio540775_track_descriptions);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio540775_track_types);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540775_playlist.json");
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * The save intent carries only the file name; the list itself is handed over through
     * setLastPlaylist just before the service starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.action.SAVE", null, this, Audio540775_PlaylistManager.class);
        intent.putExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.FILENAME", "Audio540775_playlist.json");
        Audio540775_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * The options menu may not be built yet, for example during onCreate; progressWhenReady then
     * defers the progress until onCreateOptionsMenu finds the refresh item.
     */
    private void showRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else
        {
            progressWhenReady = true;
        }
    }

    /**
     * Clears progressWhenReady even without a menu item, so a later onCreateOptionsMenu does not
     * bring back finished progress.
     */
    private void hideRefreshAction()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressWhenReady = false;
    }

    /**
     * Creates the adapter on first use with this activity as row-click and context-menu listener,
     * or rebinds it to the current list. It then scrolls to the row saved by savePlaybackState and
     * handles any pending autoplay.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio540775));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // This is the activity's own preference file from getPreferences, separate from getPrefs;
        // savePlaybackState writes "listIndex" there, and 0 is used when it is absent.
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on a different list. Either way
        // the request is consumed here, so it is never retried.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceReusable = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceReusable))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean serviceReusable = playlist.isSameAs(servicePlaylist);

                if (audioService.isStopped() || (audioService.isPaused() && !serviceReusable))
                {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Brings the whole control bar in line with the service. When the service is on this list it
     * enables seeking, shows position and duration, and starts the one-second polling while
     * playing. Otherwise it disables the bar, resets the times to "0:00" and shows no_track.
     * seekBar is looked up again on every call.
     */
    private void refreshControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isServicePlayingThisPlaylist())
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    // The bar's range is the track duration, so progress and seekTo use the same
                    // units as getPosition.
                    seekBar.setMax(audioService.getDuration());

                    // The service title is written only when no title is known yet or the no_track
                    // text is showing, so an error or stream title set by a broadcast stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getPosition();
                    // -1 means the service has no position yet; the bar and label show the start
                    // instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        String currentTime = TimeFormatter.format(position);
                        setCurrentTimeText(currentTime);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    String totalTime = duration != -1 ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(totalTime);

                    if (audioService.isPlaying())
                    {
                        // Starts the progressUpdater loop, which keeps posting itself while the
                        // service plays.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener is attached on each refresh. It seeks only for user drags and
                // only while the service is still on this list, which can change after this
                // refresh; the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isServicePlayingThisPlaylist())
                                {
                                    audioService.seekTo(progress);
                                }

                                String currentTime = TimeFormatter.format(progress);
                                setCurrentTimeText(currentTime);
                            }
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
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                // The adapter is refreshed so rows drop any playing marks when the service is not
                // on this list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Looks up the label once and caches it; missing views are skipped, so calls before the
     * controls are inflated do nothing.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the text still gets saved and
     * compared.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (titleView == null)
        {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Play and pause swap visibility. The playing flag is also ANDed with
     * isServicePlayingThisPlaylist, so playback from another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = (playing && isServicePlayingThisPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets defaultIconColor from the given color, or for -1 from the contrast color of the toolbar
     * theme's value, then derives activeIconColor by blending the toolbar theme color with it. It
     * repaints the bar: buttons and texts in the default color, both indicators in the blend.
     */
    private void applyThemeColors(int color)
    {
        if (color == -1)
        {
            int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbar_theme != 0)
            {
                int colorText = ThemeUtils.getThemeValue(this, toolbar_theme);
                defaultIconColor = ThemeUtils.getContrastColor(colorText);
            }
        }
        else
        {
            defaultIconColor = color;
        }

        // Make the active button a blend of the default color and toolbar color;
        activeIconColor = defaultIconColor;
        int toolbar_theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbar_theme != 0)
        {
            int topColor = ThemeUtils.getThemeValue(this, toolbar_theme);
            activeIconColor = ThemeUtils.blendColor(topColor, defaultIconColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(defaultIconColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(defaultIconColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Polls the service once a second while it plays, moving the bar and the elapsed-time label.
     * It stops posting itself as soon as isPlaying is false, and does nothing once the service or
     * seek bar is gone.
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
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        String currentTime = TimeFormatter.format(currentPosition);
                        setCurrentTimeText(currentTime);
                    }
                    else
                    {
                        // -1 marks an unknown position; the label shows "0:00".
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Inflates the control bar, wires its buttons to onClick, sets up the list, restores saved
     * state, then gets the playlist one of three ways. While the manager is already loading or
     * expanding it just waits for its broadcast; for an expandable list it asks the manager to
     * load; otherwise it builds the list from resources and shows it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio540775_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the stub does not give the inflated root a new id, so the root keeps the
            // id from the music_controls layout.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();
            if (inflatedView == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        {
            if (playButton == null)
            {
                playButton = (ImageButton) this.findViewById(R.id.play);
            }
            if (playButton != null)
            {
                playButton.setOnClickListener(this);
            }
        }

        {
            if (pauseButton == null)
            {
                pauseButton = (ImageButton) this.findViewById(R.id.pause);
            }
            if (pauseButton != null)
            {
                pauseButton.setOnClickListener(this);
            }
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null)
        {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameIndex == -1)
        {
            appNameIndex = AppNames.getNameIndex(this);
        }

        // Becomes true when a track info lookup was running at save time; that request then counts
        // like an open info dialog when picking the load age below.
        boolean restoredShowingTrackInfo = false;

        if (savedInstanceState != null)
        {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadUri = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                restoredShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown again, so a restored screen keeps its title before the
            // service reconnects.
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Reset here so only an explicit "AutoPlayTrack" index starts playback on creation.
        autoPlayPending = false;

        // After recreation the manager may still be working for the previous instance; starting
        // another load would duplicate it, so this instance waits for the broadcast.
        if (Audio540775_PlaylistManager.isLoadingOrExpanding(this))
        {
            // The expandable flag is computed only on a fresh start; a recreated screen already
            // restored it.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio540775_track_types, R.array.Audio540775_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio540775_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }
        else
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio540775_track_types, R.array.Audio540775_track_files);
            if (playlistExpandable)
            {
                refreshNeeded = true;
                // With track info showing, 0 is passed as the maximum age; otherwise a copy up to
                // one day old is accepted.
                loadPlaylist(showingTrackInfo || restoredShowingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A non-expandable list is built from the same four resource arrays with the saved
                // modes, and this class name as id, which isSameAs comparisons with the service
                // depend on.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Audio540775/playlist_982379_856181_540775";
                builder = builder.addTracks(this, R.array.Audio540775_track_files, R.array.Audio540775_track_titles, R.array.Audio540775_track_descriptions, R.array.Audio540775_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.id = this.getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        }

        // Volume keys control the music stream while this activity is shown
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        // Rotation is read once from the default display at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // Theme-derived colors are used until onToolbarSwatchReady supplies the swatch colors.
        applyThemeColors(-1);
    }

    /**
     * On return to a stopped screen, an expandable list is refreshed according to the manager's
     * last status: EXPANDED re-expands from the resources, SAVED reloads the file with the one-day
     * age. Other statuses leave the list as it is.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();
            PlaylistStatus status = Audio540775_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Binds both services and registers the three local receivers. The player bind is guarded by
     * the bound and requested flags; the cache service is bound on every start because onStop
     * unbinds it every time. refreshControls at the end shows the no-track state until
     * onServiceConnected refreshes again.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playbackMode = PodcastPreferences.getPlaybackMode(this);

        if (!this.serviceBound && !this.serviceBindRequested)
        {
            serviceBindRequested = true;

            // The bind intent itself carries the START action and player type 0.
            Intent intent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is created only when null; onStop unregisters and nulls them, so they are
        // registered again on the next start.
        if (this.audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (this.ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Listens for the manager's LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR broadcasts for
        // this screen.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        refreshControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control bar. Play hands this list to the service and starts it at the list's
     * current index. Pause and stop only send the service its action. Previous and next go through
     * the service when it is on this list, and otherwise only move this list's cursor without
     * playing. Shuffle toggles and repeat cycles through its three modes.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        int opId = v.getId();

        if (opId == R.id.play)
        {
            if (audioService != null)
            {
                // Play always re-sends this screen's list, so pressing play takes the service over
                // from any other list.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Without a playlist the track index sent is 0.
                int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", currentIndex);
                intent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (opId == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (opId == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (opId == R.id.prev)
        {
            if (isServicePlayingThisPlaylist())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null)
            {
                // Without service playback on this list only the highlighted row moves.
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
        else if (opId == R.id.next)
        {
            if (isServicePlayingThisPlaylist())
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
        else if (opId == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (opId == R.id.indicator_repeat)
        {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK:
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS:
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * Saves the list scroll and player state on every pause, so refreshAdapter can restore the
     * position.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configRetained = false;
    }

    /**
     * Saves an expandable list, cancels the sync task, unbinds both services and unregisters the
     * receivers. onStart repeats each of these setups, so the two must stay paired.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            // While the manager is already saving or expanding, no second save is started; an
            // expansion from expandPlaylist already includes a save.
            if (!Audio540775_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (activeTask != null)
        {
            activeTask.cancel(true);
            activeTask = null;
        }

        unbindService(cacheConnection);
        // unbindService throws IllegalArgumentException for a connection that was never bound,
        // hence the flag check; both flags are reset so the next onStart binds again.
        if (serviceBound || serviceBindRequested)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped so the next refresh looks them up again.
        titleView = null;
        seekBar = null;
        // refreshMenuItem is kept, but the progress is hidden and the deferred request cleared.
        hideRefreshAction();
    }

    /**
     * Empty and null messages are ignored. The Toast is created once with empty text and then
     * reused through setText.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Negative indices, such as RecyclerView.NO_POSITION (-1) from a row being removed, are
     * ignored.
     */
    @Override
    public final void onTrackClicked(int index)
    {
        if (index < 0)
        {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row's long-press menu. Each entry's item id is the row position and its group id
     * the action, which onContextItemSelected decodes. Track info appears only when the row has an
     * item; ringtone also needs phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position))
        {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(GROUP_ID_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && this.hasPhoneService())
        {
            menu.add(GROUP_ID_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(GROUP_ID_NOTIFICATION, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(GROUP_ID_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(GROUP_ID_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Each context menu item carries the track position as its item id and the action as its group
     * id, so the switch below reads both from the item alone. GROUP_ID_RINGTONE,
     * GROUP_ID_NOTIFICATION and GROUP_ID_ALARM are passed on from here as request codes.
     * setRingtoneWithPermission and onRequestPermissionsResult switch on those same constants.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();

        // An item id of -1 carries no row position, so the base class handles it.
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case GROUP_ID_RINGTONE:
            {
                // When system settings are writable the storage-permission step follows at once;
                // otherwise the user is first sent to the write-settings screen, which resumes
                // through onActivityResult. The same pattern repeats for notification and alarm.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_ID_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ID_RINGTONE, position);
                    }
                }
                break;
            }
            case GROUP_ID_NOTIFICATION:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_ID_NOTIFICATION, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ID_NOTIFICATION, position);
                    }
                }
                break;
            }
            case GROUP_ID_ALARM:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        setRingtoneWithPermission(GROUP_ID_ALARM, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(GROUP_ID_ALARM, position);
                    }
                }
                break;
            }
            case GROUP_ID_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();

                        // onPrepareDialog reads pendingItem when the wait dialog is shown and
                        // starts the lookup for it.
                        pendingItem = audioItem;
                        showDialog(DIALOG_CANCELLABLE_WAIT);
                    }
                }
                break;
            }
            case GROUP_ID_SHARE:
            {
                if (shareEnabled)
                {
                    Intent sendIntent = null;

                    if (this.playlist != null)
                    {
                        AudioItem audioItem = this.playlist.getItem(position);

                        if (audioItem != null)
                        {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            // An empty result means the item has neither title nor uri; the share
                            // text then names the app.
                            if (nowPlaying.length() == 0)
                            {
                                nowPlaying = this.getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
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

                    if (sendIntent != null)
                    {
                        this.startActivity(sendIntent);
                        return true;
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    // Only remote tracks that are not live streams can be downloaded.
                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service is called directly; otherwise the service is
                        // started with a DOWNLOAD intent and AUTOPLAY false.
                        if (audioCacheService != null)
                        {
                            audioCacheService.requestDownload(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", false);
                            this.startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            case GROUP_ID_CANCEL_DOWNLOAD:
            {
                if (this.playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case GROUP_ID_DOWNLOAD_PLAY:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null && audioItem.isRemote() && !audioItem.type.isLiveStream())
                    {
                        // Download-and-play. A play intent for this row, with the playlist id,
                        // manager prefix, title and a pending intent that reloads the playlist
                        // file, is wrapped as a PendingIntent for the cache service to fire once
                        // the download is done.
                        int cacheIntentRequest = IdGenerator.nextId();
                        Playlist thisPlaylist = this.playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.lorvivex.freekidssongsoffline.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);

                        if (thisPlaylist != null)
                        {
                            playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_ID", thisPlaylist.id);
                        }

                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_MANAGER_PREFIX", Audio540775_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.TITLE", title);
                        }

                        Intent loadPlaylistAction = Audio540775_PlaylistManager.createLoadIntent(this, "Audio540775_playlist.json");
                        // Each PendingIntent gets its own IdGenerator request code. With flags 0
                        // and a matching intent and code, getService would return the earlier
                        // PendingIntent with its old extras.
                        playIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistAction, 0));
                        PendingIntent cacheIntent = PendingIntent.getService(this, cacheIntentRequest, playIntent, 0);

                        if (cacheIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // The bound service gets the PendingIntent directly; otherwise it
                                // travels in the DOWNLOAD intent as AUTOPLAY_INTENT with AUTOPLAY
                                // true.
                                audioCacheService.download(audioItem.uri, false, true, cacheIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.lorvivex.freekidssongsoffline.extra.AUTOPLAY_INTENT", cacheIntent);
                                this.startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }

                        return true;
                    }
                }
                break;
            }
            // Local and stream play both go through playTrack, which sends the row's index to the
            // service.
            case GROUP_ID_PLAY_LOCAL:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_ID_PLAY_STREAM:
            {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case GROUP_ID_DELETE_DOWNLOAD:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(position);

                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteCached(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.lorvivex.freekidssongsoffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                        }

                        return true;
                    }
                }
                break;
            }
            // Pause and stop act only when the service holds this list and the row is playable. If
            // not, the case breaks, and the method still returns true at its end.
            case GROUP_ID_PAUSE:
            {
                boolean pauseSuccessful = false;

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    pauseSuccessful = true;
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                if (pauseSuccessful)
                {
                    return true;
                }
                break;
            }
            case GROUP_ID_STOP:
            {
                boolean stopSuccessful = false;

                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoResume(false);
                    stopSuccessful = true;
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                if (stopSuccessful)
                {
                    return true;
                }
                break;
            }
            // Resets a track's saved position. When the service plays this list the player also
            // seeks to 0; otherwise only the cache's stored progress is cleared, which needs the
            // cache service.
            case GROUP_ID_RESET_PROGRESS:
            {
                boolean resetProgressSuccessful = false;
                boolean update = false;

                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isPlayable(position))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }

                        update = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        update = true;
                    }

                    if (update)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            resetProgressSuccessful = true;
                        }
                    }
                }

                if (resetProgressSuccessful)
                {
                    return true;
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * showDialog id for the indeterminate wait dialog shown during a track info lookup.
     */
    static final int DIALOG_CANCELLABLE_WAIT = 3;

    /**
     * Called each time a managed dialog is shown. For the wait dialog it starts the lookup for
     * pendingItem. Live streams use Downloader, asset tracks AssetInfoTask on an asset file
     * descriptor, and other tracks FileMetadataTask; each result returns through its callback. For
     * the info dialog it fills in the saved texts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_CANCELLABLE_WAIT)
        {
            final AudioItem audioItem = this.pendingItem;

            if (audioItem != null)
            {
                // Live streams are fetched over the network only if isNotLastBadUri is true.
                // Otherwise the dialog shows just the item's own data.
                if (audioItem.type.isLiveStream())
                {
                    if (isNotLastBadUri(audioItem.uri))
                    {
                        // The started task is kept in infoTask, so cancelling the wait dialog can
                        // stop it.
                        this.pendingItem = audioItem;
                        Downloader downloader = new Downloader(new Audio540775FetchListener(this, audioItem));
                        infoTask = downloader;
                        downloader.execute(new String[] { audioItem.uri });
                    }
                    else
                    {
                        // The skipped uri goes straight to showTrackInfo with the empty result, so
                        // the dialog shows just the title and description.
                        showTrackInfo(audioItem, DownloadResult.empty());
                    }
                }
                else
                {
                    this.pendingItem = audioItem;
                    final TrackInfoCallback notification = new Audio540775TrackInfoCallback(this, audioItem);

                    if (audioItem.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(notification);
                        infoTask = task;

                        try
                        {
                            String uri = audioItem.uri;
                            // Asset paths are relative to the playlist folder: folder "music" and
                            // uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves the
                            // uri alone.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder))
                            {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = this.getAssets().openFd(uri);
                            task.execute(new AssetFileDescriptor[] { afd });
                        }
                        catch (IOException ioe)
                        {
                            ioe.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;

                            // The failure handler is posted rather than run here, so it runs after
                            // onPrepareDialog returns.
                            if (handler != null)
                            {
                                handler.post(new Audio540775TrackInfoFetchFailed(this, audioItem));
                            }
                        }
                    }
                    else
                    {
                        FileMetadataTask task = new FileMetadataTask(notification);
                        infoTask = task;
                        task.execute(new String[] { audioItem.uri });
                    }
                }
            }
            else
            {
                // Without an item to look up, the unavailable handler is posted to run after the
                // dialog is shown.
                if (handler != null)
                {
                    handler.post(new Audio540775TrackInfoUnavailable(this));
                }
            }
        }
        else if (id == DIALOG_TRACK_INFO)
        {
            // The info view is filled only while showingTrackInfo is set and the view exists; an
            // empty title shows track_has_no_title.
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null)
                {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }

                View artistLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section (artist, album, year, stream stats, description) shows its
                // heading, divider and text only when the text is non-empty, and hides all three
                // otherwise.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0)
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(this.trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistLabel != null)
                    {
                        artistLabel.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View albumLabel = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0)
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(this.trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumLabel != null)
                    {
                        albumLabel.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View yearLabel = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0)
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(this.trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearLabel != null)
                    {
                        yearLabel.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View shoutcastLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(this.trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastLabel != null)
                    {
                        shoutcastLabel.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (textView != null)
                    {
                        textView.setText(this.trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Scrolling is posted so it runs after the new text has been laid out;
                            // done at once, the scroll would be limited by the old content height.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (textView != null)
                    {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Completion step for every lookup. It clears the lookup state at once, then on the main
     * thread removes the wait dialog, fills the info fields and shows the info dialog. A real
     * stream result adds its description under the title and five lines of stream statistics.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        this.infoTask = null;
        this.pendingItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_CANCELLABLE_WAIT);

                    String streamStats = "";

                    // A null or the empty result shows only the item's title.
                    if (result == null || result == DownloadResult.empty())
                    {
                        trackInfoTitle = audioItem.title;
                    }
                    else
                    {
                        String lineSeparator = java.lang.System.getProperty("line.separator");

                        if (result.getDescription().length() > 0)
                        {
                            // With separator "\n", title "Radio" and description "Jazz" give
                            // "Radio\n\nJazz".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + result.getDescription();
                        }
                        else
                        {
                            trackInfoTitle = audioItem.title;
                        }

                        // Status is online when result.status is non-zero; each statistic ends
                        // with a line separator except the last (bitrate).
                        streamStats += (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator;
                        streamStats += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
                        streamStats += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
                        streamStats += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
                        streamStats += getString(R.string.metadata_bitrate, result.bitrate);
                    }

                    trackInfoShoutcast = streamStats;
                    // Artist, album and year are blanked, so their sections stay hidden in this
                    // dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNotLastBadUri(audioItem.uri);
                }
            });
        }
    }

    /**
     * False for a null uri, and for the uri stored in lastBadUri.
     */
    private boolean isNotLastBadUri(String uri)
    {
        return (uri != null && !uri.equals(lastBadUri));
    }

    /**
     * Starts the info dialog at its top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Forgets the finished lookup and its item.
     */
    void clearTrackInfoState()
    {
        infoTask = null;
        pendingItem = null;
    }

    /**
     * Creates the two managed dialogs. The info dialog's view is kept in trackInfoView, and its OK
     * button and cancel both clear showingTrackInfo. Cancelling the wait dialog cancels the
     * running lookup and removes the dialog so the next showDialog builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO)
        {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int whichButton)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        }
        else if (id == DIALOG_CANCELLABLE_WAIT)
        {
            ProgressDialog dlg = new ProgressDialog(this);
            dlg.setMessage(getString(R.string.getting_track_info));
            dlg.setIndeterminate(true);

            dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    // Cancelling has no effect while no lookup is running.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_CANCELLABLE_WAIT);
                    }
                }
            });

            dialog = dlg;
        }
        else
        {
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Saves the lookup in progress, the info dialog content and scroll, the refresh flags and the
     * title, under the keys onCreate reads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live view and saved only while the info dialog is
        // showing; onCreate defaults a missing offset to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Cancels any running lookup so its callback does not reach a destroyed activity, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy()
    {
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * configRetained becomes true when the activity is recreated for a configuration change;
     * onPause clears it again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar with its icon, and
     * the refresh item is kept only for expandable lists. A progress request made before the menu
     * existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem menuItem = menu.findItem(R.id.share);

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressWhenReady)
            {
                showRefreshAction();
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
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * opens; an unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                item = submenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null)
            {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int itemId;

                switch (repeatMode)
                {
                    case ONE_TRACK:
                    {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS:
                    {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                    case OFF:
                    {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                }

                item = submenu.findItem(itemId);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Refresh saves the scroll and re-expands the playlist.
     * Go-to-current scrolls to the playing row. The mode items change shuffle or repeat without a
     * toast. Share builds a now-playing text, preferring the service's own title.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.refresh:
            {
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track:
            {
                // The current row is only reachable when the service is not stopped and holds this
                // list; otherwise a toast explains there is no current track.
                if (audioService != null && !audioService.isStopped() && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // handled stays false for the shuffle items, so the base class also receives them.
            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_all:
            {
                // The repeat items take effect only while a playlist exists; otherwise they are
                // left to the base class.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;
            }
            case R.id.share:
            {
                String nowPlaying = "";

                // A prepared service provides the title, wrapped in listening_to unless it is the
                // no_track text; streams then append their uri outside that wrapper. Otherwise
                // this list's current item is used through buildNowPlayingText.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0)
                    {
                        String noTrackText = getString(R.string.no_track);

                        if (!title.equals(noTrackText))
                        {
                            nowPlaying = this.getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null)
                    {
                        if (audioItem.isStream())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }

                            nowPlaying += audioItem.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }

                // When nothing could be described, the text names the app instead.
                if (nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.listening_to, AppNames.getName(this, appNameIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);

                this.startActivity(sendIntent);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Builds "Title (Album, Artist, Genre)" from the non-empty parts. For example, title "Song",
     * empty album, artist "Band" and genre "Pop" give "Song (Band, Pop)". Streams append their
     * URI. Without a title the URI is used alone. A non-empty result is wrapped in the listening_to
     * string.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";

        if (audioItem != null)
        {
            String audioTitle = audioItem.title;
            if (audioTitle != null && audioTitle.length() > 0)
            {
                String audioAlbum = audioItem.album;
                String audioArtist = audioItem.artist;
                String audioGenre = audioItem.genre;

                boolean hasAlbum = (audioAlbum != null && audioAlbum.length() > 0);
                boolean hasArtist = (audioArtist != null && audioArtist.length() > 0);
                boolean hasGenre = (audioGenre != null && audioGenre.length() > 0);

                if (hasAlbum || hasArtist || hasGenre)
                {
                    nowPlaying = audioTitle + " (";

                    if (hasAlbum)
                    {
                        nowPlaying += audioAlbum;

                        if (hasArtist)
                        {
                            nowPlaying += ", " + audioArtist;
                        }

                        if (hasGenre)
                        {
                            nowPlaying += ", " + audioGenre;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += audioArtist;

                        if (hasGenre)
                        {
                            nowPlaying += ", " + audioGenre;
                        }
                    }
                    else if (hasGenre)
                    {
                        nowPlaying += audioGenre;
                    }

                    nowPlaying += ")";
                }
                else
                {
                    nowPlaying = audioTitle;
                }

                if (audioItem.isStream())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += audioItem.uri;
                }
            }
            else
            {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0)
                {
                    nowPlaying = audioItem.uri;
                }
                else
                {
                    nowPlaying = "";
                }
            }
        }
        else
        {
            nowPlaying = "";
        }

        nowPlaying = nowPlaying.length() > 0 ? this.getString(R.string.listening_to, nowPlaying) : nowPlaying;
        return nowPlaying;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Named preference file holding "REPEAT_MODE" and "PLAYLIST_MODE"; it is separate from the
     * getPreferences file used for list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.lorvivex.freekidssongsoffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) and, when a playlist exists, its
     * player state and current index, into the activity's own preferences. commit writes
     * synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);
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
     * Colors the control bar with the swatch title color, then recolors its contents with the body
     * color; either value -1 means the swatch has none, and for the body color applyThemeColors
     * then falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchTitleTextColor, int snippetBodyTextColor)
    {
        if (swatchTitleTextColor != -1)
        {
            toolbarColor = swatchTitleTextColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(snippetBodyTextColor);
    }

    /**
     * Moves this list's cursor to the index, then, if the adapter has an item there and the
     * service is known, hands the list to the service and sends a play intent with that index. The
     * cursor moves even when nothing can be played.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? adapter.getItem(index) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.lorvivex.freekidssongsoffline.extra.TRACK_INDEX", index);

            this.startService(intent);

            // The title view is dropped so the next refresh looks it up again.
            titleView = null;

            // If the service is not bound yet, the play intent is also used to bind;
            // onServiceConnected will refresh the bar then. Otherwise the bar is refreshed now.
            if (!this.serviceBound)
            {
                serviceBindRequested = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                refreshControls();
            }
        }
    }

    /**
     * Remembers the request and asks the user to open the system screen for granting
     * write-settings to this package. OK starts it for result under REQUEST_CODE_WRITE_SETTINGS;
     * cancel, back or any other button drop the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialogInterface, int dialogButton)
            {
                switch (dialogButton)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.lorvivex.freekidssongsoffline"));
                        startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialogInterface)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * The settings screen's result code is ignored; the grant is checked directly. If allowed, the
     * remembered sound type and track continue to the storage-permission step.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == REQUEST_CODE_WRITE_SETTINGS)
        {
            if (this.canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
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

    /**
     * One listener serves both buttons and tells them apart by the button constant; backing out
     * goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Second permission step: WRITE_EXTERNAL_STORAGE. Without it, the user sees a rationale dialog
     * first or the system prompt directly, and the request code is the sound's group id so
     * onRequestPermissionsResult can map it back. With it, the sound is set at once and the
     * pending values are cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int dialogButton)
                    {
                        switch (dialogButton)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // The rationale path requests with pendingRequestCode, which was
                                // set at the top of this method.
                                ActivityCompat.requestPermissions(Audio540775.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                return;
            }
        }
        else
        {
            switch (requestCode)
            {
                case GROUP_ID_RINGTONE:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case GROUP_ID_NOTIFICATION:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case GROUP_ID_ALARM:
                {
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage-permission request. The code is the sound's group id and the track comes
     * from pendingTrackIndex; only the first grant result is read, since one permission was asked
     * for. Pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUP_ID_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case GROUP_ID_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case GROUP_ID_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks that external storage is mounted, that the track is not a live stream and, for
     * ringtones, that the device has phone service. It then starts SetRingtoneService with the
     * item, the playlist folder and the RingtoneManager type. Each refusal shows a toast.
     */
    private void setAsRingtone(int index, int type)
    {
        String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            String typeName = getRingtoneTypeName(type);
            String message = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    String typeName = getRingtoneTypeName(type);
                    String message = getString(R.string.unable_to_set_live_stream, typeName);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else
                {
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.lorvivex.freekidssongsoffline.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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

    /**
     * Maps the three RingtoneManager types to their display names. Any other value throws
     * IllegalArgumentException; callers pass only these three.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeNameResId = 0;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
            {
                typeNameResId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                typeNameResId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM:
            {
                typeNameResId = R.string.alarm_sound;
                break;
            }

            default:
            {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }

        return getString(typeNameResId);
    }

    // Reconciles the cached download states with the files on disk and the current player state.
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute; read on the background thread, so the activity's
         * fields are accessed from that thread too.
         */
        Audio540775 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // The first null check uses this local copy; later reads go back to activity.playlist.
            Playlist playlist = activity.playlist;
            boolean updated = false;

            // With a known player the loop also aligns play states; without one only the download
            // flags are checked against the files.
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheReadable = ConnectivityUtils.isCacheReadable();
                boolean mobileConnected = ConnectivityUtils.isMobileConnected();
                AudioItem currentItem;

                if (activity.audioService != null)
                {
                    Playlist servicePlaylist = activity.audioService.getPlaylist();
                    boolean samePlaylist = activity.playlist.isSameAs(servicePlaylist);
                    // On another list AudioItem.empty() stands in for the current item, so no
                    // track here is matched as current.
                    currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;
                            boolean currentTrack = audioItem.isSameTrack(currentItem);

                            if (activity.audioCacheService.isTracked(trackUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;

                                    // An unreadable cache counts as a missing file, so a
                                    // downloaded flag is dropped even when the file may still be
                                    // on disk.
                                    if (cacheReadable)
                                    {
                                        exists = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists());
                                    }

                                    if (!exists)
                                    {
                                        activity.audioCacheService.markDownloaded(trackUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    // The state says DOWNLOADED but the flag says not: a present
                                    // file sets the flag, and a missing one resets the state to
                                    // NONE.
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = false;

                                        if (cacheReadable)
                                        {
                                            exists = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists());
                                        }

                                        if (exists)
                                        {
                                            activity.audioCacheService.markDownloaded(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }

                                // The state is read again, since the calls above may have changed
                                // this cache item.
                                state = cacheItem.state;

                                // Queued downloads are requested again only on a mobile connection
                                // and only for remote, non-live tracks.
                                if (mobileConnected && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isRemote() && !audioItem.type.isLiveStream())
                                    {
                                        activity.audioCacheService.requestDownload(audioItem.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                {
                                    // A track marked playing or streaming that is not the
                                    // service's current track on this list is set to STOPPED.
                                    if (!samePlaylist || !currentTrack)
                                    {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // This runs for untracked tracks too: the service's current track on
                            // this list gets STREAMING, PLAYING or PAUSED to match the player.
                            if (samePlaylist && currentTrack)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        updated = true;
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        updated = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; play states are left unchanged.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);

                        if (audioItem != null)
                        {
                            String trackUri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(trackUri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUri);
                                CacheItem.CacheState state = cacheItem.state;

                                if (cacheItem.downloaded)
                                {
                                    boolean exists = false;

                                    if (cacheReadable)
                                    {
                                        exists = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists());
                                    }

                                    if (!exists)
                                    {
                                        activity.audioCacheService.markDownloaded(trackUri, false);
                                        updated = true;
                                    }
                                }
                                else
                                {
                                    if (state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean exists = false;

                                        if (cacheReadable)
                                        {
                                            exists = (activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(cacheItem.fileName).exists());
                                        }

                                        if (exists)
                                        {
                                            activity.audioCacheService.markDownloaded(trackUri, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(trackUri, CacheItem.CacheState.NONE);
                                        }

                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }

            // True when any cache item was changed, which tells onPostExecute to refresh the rows.
            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object arg)
        {
            // The rows are refreshed only when something changed and the task was not cancelled.
            Boolean result = (Boolean)arg;

            if (!isCancelled() && result)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Receives the playlist manager's broadcasts. A loaded or expanded list replaces this screen's
     * list, keeps the saved modes, is merged with the service and shown. A missing file falls back
     * to expanding from the resources. An expand error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so it compares against the old list: the
                // service follows the new list only if it was empty or on the same list as this
                // screen.
                boolean servicePlaylistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio540775_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    // A loaded list is saved again right away.
                    savePlaylist();

                    if (servicePlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null)
                    {
                        if (isServicePlayingThisPlaylist())
                        {
                            if (audioService.getPlayerState() == AudioService.PlayerState.Paused)
                            {
                                if (blinker != null)
                                {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist could be loaded, so it is built from the resources instead.
                expandPlaylist();
            }
            else if ("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED but without savePlaylist, since expandPlaylist
                // asked the manager to save after expanding; the refresh progress is hidden
                // afterwards.
                boolean servicePlaylistMatch = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio540775_PlaylistManager.getLastPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    if (servicePlaylistMatch)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshAction();
            }
            else if ("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String playlistStatus = intent.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.STATUS");

                if (playlistStatus != null)
                {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);

                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                        {
                            hideRefreshAction();
                            break;
                        }

                        default:
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Moves the service onto a freshly loaded list without losing its place. It returns early
     * without a service or list, or when the service plays another list altogether. Otherwise it
     * keeps the service's current track as the new list's current index, copies the player state,
     * and hands the new list to the service.
     */
    private void mergePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null)
        {
            return;
        }

        Playlist servicePlaylist = audioService.getPlaylist();

        if (servicePlaylist != null)
        {
            Playlist.prepareForMerge();

            // When the service's list matches the one on screen, the index search is skipped; the
            // state is still copied and the service still gets the new list.
            if (!servicePlaylist.matches(this.playlist))
            {
                if (!servicePlaylist.isSameAs(newPlaylist))
                {
                    return;
                }

                int serviceIndex = servicePlaylist.getCurrentIndex();

                // The service's index is trusted only if its list's item there is the current
                // item. Example: the service says index 4, but item 4 is not the playing item;
                // that item is then found at index 2 in the new list, by identity or by uri, and 2
                // becomes the current index.
                if (serviceIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceIndex), audioService.getCurrentItem()))
                {
                    AudioItem audioItem = audioService.getCurrentItem();
                    int newIndex = -1;

                    if (audioItem != null)
                    {
                        newIndex = newPlaylist.indexOf(audioItem);
                        if (newIndex == -1)
                        {
                            newIndex = newPlaylist.indexOfUri(audioItem.uri);
                        }
                    }

                    serviceIndex = newIndex;
                }

                // A track that cannot be found (-1) leaves the new list's current index unchanged.
                if (newPlaylist.isValidIndex(serviceIndex))
                {
                    newPlaylist.setCurrentIndex(serviceIndex);
                }
            }

            newPlaylist.playerState = audioService.getPlayerState();
        }

        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    /**
     * showDialog id for the track info dialog.
     */
    static final int DIALOG_TRACK_INFO = 2;

    @SuppressWarnings("unused")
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context,  Intent intent)
        {
        }
    }

    /**
     * Receives the player's broadcasts and updates the bar. Every broadcast is dropped unless the
     * service is on this list, so playback from another list leaves this screen alone. After a
     * state change the rows are refreshed so the playing mark moves.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isServicePlayingThisPlaylist())
            {
                return;
            }

            if ("com.lorvivex.freekidssongsoffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.STATE");
                intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.PLAYER_TYPE", 0);
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the pause button early, resets the time to "0:00" and takes
                    // the title from the service.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlinking();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // Playing runs a full refresh, which also restarts the one-second progress
                        // polling.
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused shows the play button and starts the elapsed-time blink.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                        {
                            blinker.start();
                        }

                        break;
                    }
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // Stopped blanks the title unless the no_track text is showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }
                    default:
                    {
                    }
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
                    // A missing position extra counts as 0.
                    int seekPosition = intent.getIntExtra("com.lorvivex.freekidssongsoffline.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);

                    String currentTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(currentTime);
                }
            }
            else if ("com.lorvivex.freekidssongsoffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.NOW_PLAYING_TEXT");

                // An empty or missing title shows no_track. When the player is stopped and a real
                // title is showing, the title is blanked instead, matching the Stopped case.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    if (audioService.getPlayerState() == AudioService.PlayerState.Stopped)
                    {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            nowPlayingText = "";
                        }
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.lorvivex.freekidssongsoffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.lorvivex.freekidssongsoffline.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.lorvivex.freekidssongsoffline.extra.ERROR_MESSAGE");

                // The error text replaces the title and stays, since refreshControls only
                // overwrites a missing title or the no_track text.
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

}
