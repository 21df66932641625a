package com.lorvivex.freekidssongsoffline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the screens' playlists.
 */
public class AudioService extends Service {

    public enum PlayerState { Preparing, Playing, Paused, Stopped }

    /**
     * Lists handed over by the playlist managers, from their worker threads. The service takes
     * them up when it is asked to play a list it does not hold yet.
     */
    private static volatile Playlist loadedPlaylist;
    private static volatile Playlist expandedPlaylist;

    /**
     * Called by a playlist manager on its worker thread when it has loaded a list from its file.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Called by a playlist manager on its worker thread when it has expanded a list; it gets the
     * list the expansion started from.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        expandedPlaylist = playlist;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }
}
