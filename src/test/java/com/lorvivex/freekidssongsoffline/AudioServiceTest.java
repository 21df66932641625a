/*
 * Drives AudioService as a screen would: setUp binds it through Host, hands it a three-track list
 * of asset files and records every local broadcast it sends. Each test then queues command intents
 * with send, which Host delivers to that one bound instance. The fake player knows each registered
 * track as 3000 ms long. So play, which advances the main looper clock, is what moves playback
 * forward and ends tracks. Assertions read the service's getters, the playlist's index and player
 * state, and the ordered STATE_CHANGED values that states collects.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String PREFIX = "com.lorvivex.freekidssongsoffline.";
	/**
	 * Asset names registered in setUp; their order gives the indexes 0, 1 and 2 that the tests
	 * play, titled One, Two and Three.
	 */
	private static final String[] TRACKS = { "Audio542429_track1.wav", "Audio542429_track2.wav", "Audio542429_track3.wav" };

	/**
	 * Every broadcast the receiver took, in the order sent; tests read the last entry or filter
	 * the list by action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws IOException {
		// The player knows an asset by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		for (String track : TRACKS) {
			register(track);
		}
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATE_CHANGED", "TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// A filter matches an intent only if it holds every category the intent carries, so adding
		// the default category lets broadcasts that carry it through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);

		playlist = new Playlist.PlaylistBuilder(PREFIX + "Audio542429", "Audio542429/playlist")
				.addTracks(TRACKS, new String[] { "One", "Two", "Three" }, null, null).build();
		// A screen binds, then hands its list over.
		Host.bind(AudioService.class);
		// AudioService is the first service Host.bind made, so this bind by an intent with an
		// action still gets its binder.
		Host.app().bindService(new Intent(PREFIX + "audio.action.START", null, Host.app(), AudioService.class),
				new ServiceConnection() {
					@Override
					@SuppressWarnings("unchecked")
					public void onServiceConnected(ComponentName name, IBinder binder) {
						service = ((ServiceBinder<AudioService>) binder).serviceReference.get();
					}

					@Override
					public void onServiceDisconnected(ComponentName name) {
					}
				}, Context.BIND_AUTO_CREATE);
		// The connection callback is posted to the main looper; idling runs it and sets service,
		// which setPlaylist below needs.
		Host.idle();
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		// Unregistered so the broadcasts of later tests aren't added to this instance's list.
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
	}

	/**
	 * Looks up where the asset lies and registers a 3000 ms track with no preparation delay, under
	 * the same key the transform in setUp builds, so the player finds it when the service opens
	 * that asset.
	 */
	private static void register(String asset) throws IOException {
		try (AssetFileDescriptor fd = Host.app().getAssets().openFd(asset)) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + fd.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
	}

	/**
	 * Queues a command and delivers it to the bound instance; a trackIndex of -1 sends no track
	 * extra, as pause, next, prev and stop need none.
	 */
	private void send(String action, int trackIndex) throws Exception {
		Intent intent = new Intent(action, null, Host.app(), AudioService.class);
		if (trackIndex != -1) {
			intent.putExtra(PREFIX + "extra.TRACK_INDEX", trackIndex);
		}
		Host.app().startService(intent);
		Host.runStartedServices();
	}

	/**
	 * Moves the main looper clock forward by time and runs what falls due, which advances the fake
	 * player's position and fires its completion at 3000 ms.
	 */
	private static void play(Duration time) {
		shadowOf(Looper.getMainLooper()).idleFor(time);
	}

	/**
	 * The STATE extra of each STATE_CHANGED broadcast in the order received, e.g. Preparing then
	 * Playing for a fresh start.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATE_CHANGED")) {
				states.add(intent.getStringExtra(PREFIX + "extra.STATE"));
			}
		}
		return states;
	}

	private boolean received(String name) {
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(PREFIX + "broadcast." + name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void playsAnAssetTrackWithItsNotification() throws Exception {
		send(service.getPlayAction(), 1);

		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(received("TRACK_CHANGED"));
		assertEquals("Two", service.getNowPlayingText());
		assertEquals(3000, service.getDuration());
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("audio_playback", notification.getChannelId());
		assertEquals("Two", shadowOf(notification).getContentText());
		// The notification's tap intent opens the class named by the playlist's id and is marked
		// as coming from the notification.
		Intent screen = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(PREFIX + "Audio542429", screen.getComponent().getClassName());
		assertTrue(screen.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pausedTrackResumesWhereItWasPaused() throws Exception {
		send(service.getPlayAction(), 0);
		play(Duration.ofMillis(1000));
		send(service.getPauseAction(), -1);
		// While paused, the extra 1000 ms must not move the position, so it stays at the 1000 ms
		// reached before the pause.
		play(Duration.ofMillis(1000));

		assertTrue(service.isPaused());
		assertEquals(1000, service.getPosition());

		// The screens' play button sends the current track
		send(service.getPlayAction(), 0);
		play(Duration.ofMillis(500));
		assertTrue(service.isPlaying());
		// Resuming picks up at 1000 and the 500 ms played give 1500; no second Preparing appears,
		// as it would for a fresh start.
		assertEquals(1500, service.getPosition());
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), states());
	}

	@Test
	public void nextAndPreviousChangeTheTrack() throws Exception {
		send(service.getPlayAction(), 0);
		send(service.getNextAction(), -1);
		assertEquals("Two", service.getCurrentItem().title);
		assertTrue(service.isPlaying());

		// From Two, the first prev gives One at index 0 and the second wraps to the last track,
		// Three.
		send(service.getPrevAction(), -1);
		send(service.getPrevAction(), -1);
		assertEquals("Three", service.getCurrentItem().title);
	}

	@Test
	public void seekMovesInTheTrack() throws Exception {
		send(service.getPlayAction(), 0);
		service.seekTo(2000);
		Host.idle();

		assertEquals(2000, service.getPosition());
		// The seek's broadcast is the last one sent and carries the target position.
		Intent moved = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast.POSITION_CHANGED", moved.getAction());
		assertEquals(2000, moved.getIntExtra(PREFIX + "extra.SEEK_POSITION", 0));
	}

	@Test
	public void listEndsAfterTheLastTrackWithRepeatOff() throws Exception {
		send(service.getPlayAction(), 1);
		// With the repeat mode the builder leaves, the end of Two at 3000 ms moves on to Three;
		// the end of Three, the last track, stops playback and clears the index to -1.
		play(Duration.ofMillis(3000));
		assertEquals("Three", service.getCurrentItem().title);
		play(Duration.ofMillis(3000));

		assertTrue(service.isStopped());
		assertEquals(-1, playlist.getCurrentIndex());
		assertEquals(service.getString(R.string.no_track), service.getNowPlayingText());
	}

	@Test
	public void completedTrackPlaysAgainWithRepeatOne() throws Exception {
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 2);
		play(Duration.ofMillis(3000));

		assertTrue(service.isPlaying());
		assertEquals("Three", service.getCurrentItem().title);
		// Preparing appears twice, so the finished track is prepared again before it plays again.
		assertEquals(List.of("Preparing", "Playing", "Preparing", "Playing"), states());
	}

	@Test
	public void listStartsOverWithRepeatAll() throws Exception {
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 2);
		play(Duration.ofMillis(3000));

		assertTrue(service.isPlaying());
		// Completing the last track, index 2, wraps to index 0.
		assertEquals("One", service.getCurrentItem().title);
	}

	@Test
	public void shuffledListIsShuffledAgainWhenItStartsOver() throws Exception {
		// All the app's tracks: the chance that a shuffle keeps their order is nil.
		List<String> files = new ArrayList<>();
		for (String asset : Host.app().getAssets().list("")) {
			if (asset.endsWith(".wav")) {
				register(asset);
				files.add(asset);
			}
		}
		Playlist all = new Playlist.PlaylistBuilder("all", "all")
				.addTracks(files.toArray(new String[0]), null, null, null).build();
		all.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		all.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		service.setPlaylist(all);
		// Copy of the order before playback, compared below with the order after the list starts
		// over.
		List<AudioItem> order = new ArrayList<>(all.items);

		send(service.getPlayAction(), all.size() - 1);
		play(Duration.ofMillis(3000));

		assertTrue(service.isPlaying());
		assertEquals(0, all.getCurrentIndex());
		assertSame(all.getItem(0), service.getCurrentItem());
		// The wrap to index 0 reshuffled the list: the order changed, index 0 holds the item now
		// playing, and hasSameTracks against an unshuffled build shows no track was lost or added.
		assertNotEquals(order, all.items);
		assertTrue(all.hasSameTracks(new Playlist.PlaylistBuilder("all", "all")
				.addTracks(files.toArray(new String[0]), null, null, null).build()));
	}

	@Test
	public void stopEndsPlaybackAndTheForegroundNotification() throws Exception {
		send(service.getPlayAction(), 0);
		send(service.getStopAction(), -1);

		assertTrue(service.isStopped());
		assertFalse(service.isPrepared());
		// A stopped service reports -1 for position and is no longer prepared.
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", states().get(states().size() - 1));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void unreadableTrackIsReportedAsError() throws Exception {
		String path = Host.app().getFilesDir() + "/broken.mp3";
		// The fake player throws this when the service sets this file as its source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new IOException("unreadable"));
		service.setPlaylist(new Playlist.PlaylistBuilder("broken", "broken")
				.addTracks(new String[] { path }, new String[] { "Broken" }, null, null).build());

		send(service.getPlayAction(), 0);

		// The error is the last broadcast, its message built from the track's title; the failure
		// leaves the service stopped with errorCount at 1.
		Intent error = broadcasts.get(broadcasts.size() - 1);
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals(service.getString(R.string.unable_to_play_track, "Broken"),
				error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
		assertTrue(service.isStopped());
		assertEquals(1, service.errorCount);
	}

	@Test
	public void playingListGoesOnInItsReloadedInstance() throws Exception {
		send(service.getPlayAction(), 0);
		Playlist reloaded = new Playlist.PlaylistBuilder(playlist.id, playlist.name)
				.addTracks(new String[] { TRACKS[2], TRACKS[0], TRACKS[1] }, new String[] { "Three", "One", "Two" }, null, null)
				.build();

		// A manager loads the list again on its worker thread
		AudioService.onPlaylistLoaded(reloaded);
		// The service swaps to the reloaded instance and keeps the track it plays: One sits at
		// index 1 there, so its end after 3000 ms moves on to index 2, Two.
		play(Duration.ofMillis(3000));

		assertSame(reloaded, service.getPlaylist());
		assertEquals(2, reloaded.getCurrentIndex());
		assertEquals("Two", service.getCurrentItem().title);
		assertEquals(AudioService.PlayerState.Playing, reloaded.playerState);
	}

	@Test
	public void downloadedTrackPlaysOnceItsListIsLoaded() throws Exception {
		new Playlist.PlaylistFile(playlist).save(Host.app(), "Audio542429_playlist.json");
		// With no list in the service, the play request must carry what is needed to load one from
		// the saved file.
		service.setPlaylist(null);
		// The intent a screen hands to the cache service, sent when the download is done
		Intent intent = new Intent(service.getPlayAction(), null, Host.app(), AudioService.class)
				.putExtra(PREFIX + "extra.TRACK_INDEX", 1)
				.putExtra(PREFIX + "extra.PLAYER_TYPE", 0)
				.putExtra(PREFIX + "extra.PLAYLIST_ID", playlist.id)
				.putExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX", Audio542429_PlaylistManager.getActionPrefix())
				.putExtra(PREFIX + "extra.TITLE", "Two")
				.putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(Host.app(), 1,
						Audio542429_PlaylistManager.createLoadIntent(Host.app(), "Audio542429_playlist.json"), 0));
		// Sending the pending intent queues the start; running started services also runs whatever
		// the service starts in turn.
		PendingIntent.getService(Host.app(), 2, intent, 0).send();
		Host.runStartedServices();

		// Only the id is compared, since the list is a new instance loaded from the file.
		assertEquals(playlist.id, service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Two", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void downloadedWebTrackPlaysFromTheOfflineCache() throws Exception {
		File copy = new File(Host.app().getFilesDir(), "song.mp3");
		Files.write(copy.toPath(), new byte[] { 1 });
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://127.0.0.1/other.mp3"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		// Maps the first url to a downloaded local copy; the second url has no entry.
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath("http://127.0.0.1/song.mp3", copy.getPath());
		cache.setDownloaded("http://127.0.0.1/song.mp3", true);
		// Registered through a static call, so the finally block removes it to keep it out of
		// later tests.
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);
		try {
			service.setPlaylist(new Playlist.PlaylistBuilder("web", "web").addTracks(
					new String[] { "http://127.0.0.1/song.mp3", "http://127.0.0.1/other.mp3" }, null, null, null).build());

			send(service.getPlayAction(), 0);
			assertTrue(service.isPlaying());
			// The downloaded track plays from its local copy, so it isn't streaming; the next
			// track, with no cache entry, streams from its url.
			assertFalse(service.isStreaming());

			send(service.getNextAction(), -1);
			assertTrue(service.isPlaying());
			assertTrue(service.isStreaming());
		} finally {
			AudioCacheService.registerCacheMap("audio_cache.dat", null);
		}
	}
}
