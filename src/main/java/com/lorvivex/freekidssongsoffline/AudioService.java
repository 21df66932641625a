/*
 * Commands arrive through onStartCommand, which first takes up any newer handed-over list; PLAY
 * goes through play() and playTrack(), while NEXT, PREVIOUS and track completion go through
 * advance() or prepare(). Every track change runs prepare(), which releases the old MediaPlayer,
 * picks an asset, a cached file or the url as source and prepares asynchronously; onPrepared,
 * onCompletion and onError then drive the next step. setPlayerState is where the state changes: it
 * mirrors the state into the list, moves the service into or out of the foreground and broadcasts
 * STATE_CHANGED. Playlist managers' worker threads pass lists in through the static
 * handedOverPlaylist.
 */
package com.lorvivex.freekidssongsoffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the screens' playlists with MediaPlayer: assets through their file descriptor, files and
 * urls by path. Screens bind to it to read its state and hand it their list, and start it with
 * the play, pause, stop, previous and next actions. It reports through local broadcasts and shows
 * a now-playing notification that opens the playing screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Action, extra and broadcast names are these prefixes plus a fixed suffix; senders and
     * receivers must use the same strings.
     */
    private static final String ACTION_PREFIX = "com.lorvivex.freekidssongsoffline.audio.action.";
    private static final String EXTRA_PREFIX = "com.lorvivex.freekidssongsoffline.extra.";
    private static final String BROADCAST_PREFIX = "com.lorvivex.freekidssongsoffline.broadcast.";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The list a playlist manager loaded or expanded last, handed over from its worker thread. A
     * PLAY waiting for its list takes it when the manager broadcasts PLAYLIST_LOADED, and a service
     * playing another instance of the list moves over to it.
     */
    private static volatile Playlist handedOverPlaylist;

    /**
     * Track that a PLAY waiting for its list plays once the list is loaded, if playWhenLoaded is
     * still on then. A screen that hands over its own list clears both.
     */
    public int startIndex;
    /**
     * Where the track being prepared starts, in ms: a seek asked for before it was ready, or, with
     * autoResume on, where it was stopped. Another track starts at 0.
     */
    public int startPosition;
    /**
     * Tracks that could not be played since a screen last set it to 0.
     */
    public int errorCount;
    /**
     * When on, a stopped track that is played again goes on where it was stopped.
     */
    private boolean autoResume;
    /**
     * Turned on by a PLAY that starts waiting, and off when the wait ends in playing; if a screen
     * turns it off first, the loaded list is neither taken nor played.
     */
    private boolean playWhenLoaded;

    private Playlist playlist;
    /**
     * handedOverPlaylist when this service last got a list; only lists handed over later are taken
     * up.
     */
    private Playlist seenPlaylist;
    /**
     * The track last given to prepare(); stop() keeps it, so playing the same track again can
     * resume from startPosition.
     */
    private AudioItem currentItem;
    /**
     * The current track is played from the network, not from a file or the offline cache.
     */
    private boolean streaming;
    /**
     * Non-null from prepare() until released; isPrepared() also asks for Playing or Paused, since
     * a player still preparing is not asked for its position or duration.
     */
    private MediaPlayer player;
    private PlayerState playerState = PlayerState.Stopped;
    private String nowPlayingText;
    private int playerType;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Id of the list a PLAY waits for, and the receiver of its manager's PLAYLIST_LOADED; both
     * null while nothing waits.
     */
    private String pendingPlaylistId;
    private BroadcastReceiver loadReceiver;

    /**
     * Called by a playlist manager on its worker thread when it has loaded a list from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a list; it gets the
     * expanded list.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handedOverPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        nowPlayingText = getString(R.string.no_track);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start, even one with a null intent, so no command acts on a list that a
        // manager has since replaced.
        takeUpHandedOverList();
        if (intent != null) {
            playerType = intent.getIntExtra(EXTRA_PREFIX + "PLAYER_TYPE", 0);
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                play(intent);
            } else if (getPauseAction().equals(action)) {
                pause();
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getNextAction().equals(action)) {
                advance(Playlist.AdvanceReason.MANUAL);
            } else if (getPrevAction().equals(action) && playlist != null) {
                playlist.previous();
                prepare(playlist.getCurrentItem());
            }
            // START only creates the service
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The waiting receiver goes first, so no PLAYLIST_LOADED can start playback in a destroyed
        // service.
        stopWaiting();
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PREFIX + "PLAY";
    }

    public String getPauseAction() {
        return ACTION_PREFIX + "PAUSE";
    }

    public String getStopAction() {
        return ACTION_PREFIX + "STOP";
    }

    public String getNextAction() {
        return ACTION_PREFIX + "NEXT";
    }

    public String getPrevAction() {
        return ACTION_PREFIX + "PREVIOUS";
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list to play from now on; the track playing goes on until another is asked for.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Recording the current handover keeps takeUpHandedOverList from swapping this list for
        // one handed over before it.
        seenPlaylist = handedOverPlaylist;
    }

    /**
     * Moves over to an instance of the playing list that a manager has loaded or expanded since,
     * with the playing track current in it. Done before each command and track change.
     */
    private void takeUpHandedOverList() {
        Playlist newList = handedOverPlaylist;
        // Each handover is looked at once: seenPlaylist moves on even when the list is not taken
        // up.
        if (newList == seenPlaylist) {
            return;
        }
        seenPlaylist = newList;
        // E.g. the service plays list A and a manager hands over A2 with A.isSameAs(A2): A2
        // becomes the list, with the playing track current. An unrelated list is ignored.
        if (playlist == null || playlist == newList || !playlist.isSameAs(newList)) {
            return;
        }
        // When the playing track is not in the new list, the new list's own current index stays.
        int index = currentItem != null ? newList.indexOf(currentItem) : -1;
        if (index != -1) {
            newList.setCurrentIndex(index);
        }
        newList.playerState = playerState;
        playlist = newList;
    }

    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public void setPlayWhenLoaded(boolean playWhenLoaded) {
        this.playWhenLoaded = playWhenLoaded;
    }

    public PlayerState getPlayerState() {
        return playerState;
    }

    public boolean isPlaying() {
        return playerState == PlayerState.Playing;
    }

    public boolean isPaused() {
        return playerState == PlayerState.Paused;
    }

    public boolean isStopped() {
        return playerState == PlayerState.Stopped;
    }

    public boolean isPreparing() {
        return playerState == PlayerState.Preparing;
    }

    /**
     * Preparing or playing a track.
     */
    public boolean isActive() {
        return isPreparing() || isPlaying();
    }

    /**
     * A track is loaded and can be played, paused and sought.
     */
    public boolean isPrepared() {
        return player != null && (isPlaying() || isPaused());
    }

    /**
     * The loaded track comes from the network.
     */
    public boolean isStreaming() {
        return !isStopped() && streaming;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * Title of the loaded track, or R.string.no_track.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * @return the loaded track's length in ms, -1 when none is loaded
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * @return the position in the loaded track in ms, -1 when none is loaded
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Moves in the loaded track, or, while a track is being prepared, sets where it starts.
     */
    public void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(EXTRA_PREFIX + "SEEK_POSITION", position);
            broadcastManager.sendBroadcast(intent);
        } else {
            startPosition = position;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Plays TRACK_INDEX of the list (-1: its current track, else the first). A PLAY from a
     * download names its list by PLAYLIST_ID; when the service holds another list, it has the
     * list's manager load it with PLAYLIST_LOAD_INTENT and plays the track once it is loaded.
     */
    private void play(Intent intent) {
        int index = intent.getIntExtra(EXTRA_PREFIX + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT");
        // There is no wait when the request names no list, carries no load intent, or names the
        // list already held; the track then plays from the current list.
        if (playlistId == null || loadIntent == null || (playlist != null && playlistId.equals(playlist.id))) {
            playTrack(index);
            return;
        }
        // A newer wait replaces an older one, so only the last requested list is played.
        stopWaiting();
        pendingPlaylistId = playlistId;
        startIndex = index;
        playWhenLoaded = true;
        loadReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent loaded) {
                Playlist list = handedOverPlaylist;
                // Both the broadcast's id and the handed-over list's id must match the awaited one
                // before the list is used.
                if (pendingPlaylistId.equals(loaded.getStringExtra("com.lorvivex.freekidssongsoffline.PlaylistManager.extra.PLAYLIST_ID"))
                        && list != null && pendingPlaylistId.equals(list.id)) {
                    // A match ends the wait even when playWhenLoaded was turned off; the list is
                    // then not taken.
                    stopWaiting();
                    if (playWhenLoaded) {
                        playWhenLoaded = false;
                        setPlaylist(list);
                        playTrack(startIndex);
                    }
                }
            }
        };
        // The manager's broadcast prefix comes with the request, so the filter matches only that
        // manager's PLAYLIST_LOADED.
        IntentFilter filter = new IntentFilter(intent.getStringExtra(EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX")
                + "broadcast.PLAYLIST_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(loadReceiver, filter);
        String title = intent.getStringExtra(EXTRA_PREFIX + "TITLE");
        if (title != null) {
            // The title is broadcast as the now-playing text while the list loads, before any
            // track is prepared.
            setNowPlayingText(title);
        }
        try {
            // The receiver is registered before the load is asked for, so a quick load's broadcast
            // is not missed.
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled load intent ends the wait at once and reports that there is no list.
            stopWaiting();
            sendError(getString(R.string.error_no_playlist));
        }
    }

    private void stopWaiting() {
        if (loadReceiver != null) {
            broadcastManager.unregisterReceiver(loadReceiver);
            loadReceiver = null;
            pendingPlaylistId = null;
        }
    }

    private void playTrack(int index) {
        // A null or empty list only sends ERROR; the player and its state are left as they were.
        if (playlist == null || playlist.size() == 0) {
            sendError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // An index the list rejects, such as the -1 default, falls back to the current index,
            // or to 0 when the list has none: current -1 with TRACK_INDEX -1 plays track 0.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        playlist.setCurrentIndex(index);
        AudioItem item = playlist.getItem(index);
        // The same track while paused resumes in place; another track, or the same one while
        // nothing is active, is prepared; the same track already preparing or playing is left
        // alone.
        if (isPaused() && AudioItem.areSame(item, currentItem)) {
            // The paused track goes on where it was paused
            player.start();
            setPlayerState(PlayerState.Playing);
        } else if (!isActive() || !AudioItem.areSame(item, currentItem)) {
            prepare(item);
        }
    }

    /**
     * Moves the list on and plays its new current track. A shuffled list that starts over is
     * shuffled again; a list that ends stops the service.
     */
    private void advance(Playlist.AdvanceReason reason) {
        if (playlist == null) {
            return;
        }
        // Noted before next() moves on, to detect a wrap from the last track to index 0.
        boolean wasLast = playlist.getCurrentIndex() == playlist.size() - 1;
        playlist.next(reason);
        // E.g. a shuffled list of 5 at index 4 that wraps to 0 is reshuffled and set back to 0, so
        // each round plays in a new order.
        if (wasLast && playlist.getCurrentIndex() == 0 && playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            playlist.shuffle();
            playlist.setCurrentIndex(0);
        }
        if (playlist.getCurrentItem() != null) {
            prepare(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    /**
     * Loads the track into a new player, which starts it once prepared.
     */
    private void prepare(AudioItem item) {
        if (item == null) {
            return;
        }
        // The old player is released first, so at most one MediaPlayer exists at a time.
        releasePlayer();
        // Another track starts at 0; the same track keeps startPosition, as set by stop() with
        // autoResume or by seekTo() while preparing.
        if (!AudioItem.areSame(item, currentItem)) {
            startPosition = 0;
        }
        currentItem = item;
        broadcastManager.sendBroadcast(broadcast("TRACK_CHANGED"));
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // A web track that was downloaded plays from the offline cache
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // Cached only when the entry is marked downloaded and its file is still on disk; otherwise
        // a web track is streamed from its url.
        boolean cached = cache != null && cache.isCached(item.uri) && new File(cache.getPath(item.uri)).exists();
        streaming = item.isRemote() && !cached;
        // Preparing is set before the source is given, so a failure below goes through fail() from
        // this state.
        setPlayerState(PlayerState.Preparing);
        try {
            if (item.isAsset()) {
                // Asset names are relative to the list's folder: folder songs and uri a.mp3 open
                // songs/a.mp3. With no list or no folder, the uri is the asset name itself.
                String folder = playlist != null ? playlist.folder : null;
                AssetFileDescriptor asset = getAssets().openFd(
                        folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
                player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
                // MediaPlayer lets the caller close the descriptor as soon as setDataSource
                // returns.
                asset.close();
            } else {
                player.setDataSource(cached ? cache.getPath(item.uri) : item.uri);
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Runtime errors, such as IllegalArgumentException for a bad source, fail the track
            // instead of the service.
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Applied once and cleared, so the next track starts at 0 unless another position is set.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setPlayerState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A list handed over while this track played is taken up first, so the next track comes
        // from it.
        takeUpHandedOverList();
        advance(Playlist.AdvanceReason.TRACK_COMPLETED);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /**
     * The loaded track cannot be played: the service stops and says so.
     */
    private void fail() {
        // Built before stop() sets the text to no_track, so the message names the failed track.
        String message = getString(R.string.unable_to_play_track, nowPlayingText);
        errorCount++;
        // Releasing first makes isPrepared() false, so stop() keeps no resume position for a
        // failed track.
        releasePlayer();
        stop();
        sendError(message);
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setPlayerState(PlayerState.Paused);
        }
    }

    private void stop() {
        // Read before the player is released: with autoResume on and a track stopped at 42000 ms,
        // the next prepare of that track seeks to 42000.
        startPosition = autoResume && isPrepared() ? player.getCurrentPosition() : 0;
        releasePlayer();
        setNowPlayingText(getString(R.string.no_track));
        setPlayerState(PlayerState.Stopped);
        // stopSelf ends the started service; screens still bound keep it alive until they unbind.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", text);
        broadcastManager.sendBroadcast(intent);
    }

    private void setPlayerState(PlayerState state) {
        playerState = state;
        if (playlist != null) {
            playlist.playerState = state;
        }
        // Stopped drops the notification; Paused leaves the foreground but posts the notification
        // again with the current text; Preparing and Playing keep the service in the foreground.
        if (state == PlayerState.Stopped) {
            stopForeground(true);
        } else if (state == PlayerState.Paused) {
            stopForeground(false);
            notificationManager.notify(R.id.audio_playback_notification, buildNotification());
        } else {
            startForeground(R.id.audio_playback_notification, buildNotification());
        }
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA_PREFIX + "STATE", state.name());
        intent.putExtra(EXTRA_PREFIX + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(String name) {
        Intent intent = new Intent(BROADCAST_PREFIX + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    /**
     * The now-playing notification. It opens the screen of the list: the screens give their lists
     * their class name as id, except Audio540737, which puts it in the name.
     */
    private Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setOnlyAlertOnce(true);
        String screen = null;
        if (playlist != null) {
            // An id starting with the package name and '.' is taken as the activity class; any
            // other id falls back to the list's name.
            screen = playlist.id != null && playlist.id.startsWith(getPackageName() + ".") ?
                    playlist.id : playlist.name;
        }
        if (screen != null) {
            Intent intent = new Intent().setClassName(this, screen)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent, whose extras each
            // rebuild replaces.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
