/*
 * Drives the Audio540779 song screen end to end under Robolectric. It covers the playlist load,
 * playback controls, the menu modes kept across restarts, the track-info dialogs for assets and
 * live streams, the ringtone permission flows, and recreation. Each test starts the screen through
 * start(), which keeps the controller so tearDown can close it. Each test then runs the services
 * the screen started, so the audio service bound in setUp holds the state the assertions read.
 * Bundled assets are matched to the fake media player and tag reader by their offset in the
 * package. A local HTTP server stands in for a stream's status page.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// A phone tall enough to show all four rows under the controls
@Config(qualifiers = "w360dp-h720dp")
@RunWith(RobolectricTestRunner.class)
public class Audio540779Test {
	/**
	 * Prefix of the extra keys on the service intent; the tests append AUDIO_ITEM and
	 * RINGTONE_TYPE to it.
	 */
	private static final String SET_SOUND = "com.lorvivex.freekidssongsoffline.SetRingtoneService.";
	/**
	 * The file name under which the screen's playlist manager saves and loads its list;
	 * savePlaylist writes here to preload a list before start().
	 */
	private static final String PLAYLIST_FILE = "Audio540779_playlist.json";
	private static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	/**
	 * Every controller started by a test, in start order; tearDown closes them all, and restart()
	 * removes the last one before closing it so it is never destroyed twice.
	 */
	private final List<ActivityController<Audio540779>> screens = new ArrayList<>();
	/**
	 * Hits on the status page, counted so a test can prove a stream without statistics is only
	 * asked once.
	 */
	private final AtomicInteger statusRequests = new AtomicInteger();
	private HttpServer server;
	private AudioService audio;

	@Before
	public void setUp() throws IOException {
		// The player and the tag reader know an asset by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Each of the three bundled tracks is registered as 3000 ms long and ready at once (no
		// preparation delay), which is why a playing track shows a total of 0:03.
		for (int i = 1; i <= 3; i++) {
			// The key must be built from the same start offset the transform above produces, or
			// the player would not find the media info and preparing would fail.
			AssetFileDescriptor fd = Host.app().getAssets().openFd("Audio540779_track" + i + ".wav");
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset at " + fd.getStartOffset()),
					new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		// Lookups run at once on the calling thread, so their results are posted before the next idle.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Mounted storage is set so code paths that need external storage are not turned away
		// before the permission checks under test.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The audio service is kept to read playing state, current item, position and modes; the
		// cache service is only bound.
		audio = Host.bind(AudioService.class);
		Host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Screens are closed in the full lifecycle order pause, stop, destroy, as a real activity
		// would be.
		for (ActivityController<Audio540779> screen : screens) {
			screen.pause().stop().destroy();
		}
		// The server only exists in tests that called streamServer.
		if (server != null) {
			server.stop(0);
		}
		Host.destroyBound();
	}

	/**
	 * setup() runs create, start and resume; running the started services afterwards lets the
	 * playlist expansion and playback commands finish before the test looks at the screen.
	 */
	private Audio540779 start(Intent intent) throws Exception {
		ActivityController<Audio540779> controller = Robolectric.buildActivity(Audio540779.class, intent).setup();
		screens.add(controller);
		Host.runStartedServices();
		return controller.get();
	}

	private Audio540779 start() throws Exception {
		return start(null);
	}

	/** The screen as the user finds it again: stopped, then started anew. */
	private Audio540779 restart() throws Exception {
		// Takes the newest screen off the list so tearDown will not try to destroy it a second
		// time.
		ActivityController<Audio540779> old = screens.remove(screens.size() - 1);
		old.pause().stop().destroy();
		return start();
	}

	/**
	 * Services started by the click are run at once, so the audio service's state is current when
	 * the test asserts.
	 */
	private static void click(Audio540779 screen, int id) throws Exception {
		screen.findViewById(id).performClick();
		Host.runStartedServices();
	}

	/**
	 * The options menu lives on the toolbar, so items are looked up and triggered there.
	 */
	private static Menu menu(Audio540779 screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	private static void choose(Audio540779 screen, int id) throws Exception {
		// performIdentifierAction triggers the item as the user would pick it, without opening the
		// menu.
		menu(screen).performIdentifierAction(id, 0);
		Host.runStartedServices();
	}

	private static String text(Audio540779 screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private static String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		// A hidden field reads as null, so assertNull in a test means the dialog hides that row.
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/** The test's own list, saved where the screen's manager loads it from. */
	private static void savePlaylist(String uri, String title, TrackType type) throws IOException {
		// One track is built from one-element arrays of uri, title and description; the fourth
		// argument is passed as null.
		Playlist list = new Playlist.PlaylistBuilder(Audio540779.class.getName(), "Audio540779/playlist_982379_856181_540779")
				.addTracks(new String[] { uri }, new String[] { title }, new String[] { "Test track" }, null).build();
		// The track type is set on the built item, since these builder arguments do not carry it.
		list.items.get(0).type = type;
		new Playlist.PlaylistFile(list).save(Host.app(), PLAYLIST_FILE);
	}

	/** A stream server on this machine whose status page (/7.html) gives the body. */
	private String streamServer(String body) throws IOException {
		// Port 0 lets the system pick a free port; the returned stream address shares host and
		// port with the status page.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			// Counted before answering, so even a page the screen cannot use still counts as a
			// request.
			statusRequests.incrementAndGet();
			byte[] page = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		// Only /7.html is served; the /stream path itself is never answered.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	private static void setWriteSettingsAllowed(boolean allowed) {
		AppOpsManager appOps = (AppOpsManager) Host.app().getSystemService(Context.APP_OPS_SERVICE);
		// Write-settings permission is an app op, so refusing it means setting MODE_ERRORED for
		// this app's uid and package.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), Host.app().getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
	}

	private static void pressOk() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the button click run before the test goes on.
		Host.idle();
	}

	@Test
	public void firstStartShowsTitleAndTracksExpandedAndSavedByItsManager() throws Exception {
		Audio540779 screen = start();

		assertEquals("Songs 6", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(List.of("Song one", "Song two", "Song three", "Song four"), Host.rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio540779_PlaylistManager.getStatus(screen));
		assertTrue(Host.app().getFileStreamPath(PLAYLIST_FILE).exists());
		// Before anything plays, the now-playing title shows the no-track text.
		assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
	}

	@Test
	public void nextStartLoadsTheSavedList() throws Exception {
		savePlaylist("Audio540779_track2.wav", "Saved song", TrackType.FILE);

		Audio540779 screen = start();

		assertEquals(List.of("Saved song"), Host.rows(screen));
		assertEquals(PlaylistStatus.SAVED, Audio540779_PlaylistManager.getStatus(screen));
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		Audio540779 screen = start();

		Host.tapRow(screen, 1);

		assertTrue(audio.isPlaying());
		assertEquals("Song two", audio.getCurrentItem().title);
		assertEquals("Song two", text(screen, R.id.track_title));
		// The 3000 ms registered in setUp shows as 0:03.
		assertEquals("0:03", text(screen, R.id.time_total));
	}

	@Test
	public void playAndPauseButtons() throws Exception {
		Audio540779 screen = start();

		click(screen, R.id.play);
		assertTrue(audio.isPlaying());
		assertEquals("Song one", audio.getCurrentItem().title);
		// While playing, play is hidden and pause is offered instead.
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		click(screen, R.id.pause);
		assertTrue(audio.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousButtonsChangeTheTrack() throws Exception {
		Audio540779 screen = start();
		Host.tapRow(screen, 0);

		click(screen, R.id.next);
		assertEquals("Song two", audio.getCurrentItem().title);
		assertEquals("Song two", text(screen, R.id.track_title));

		click(screen, R.id.prev);
		assertEquals("Song one", audio.getCurrentItem().title);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void indicatorButtonsTurnShuffleAndRepeatOn() throws Exception {
		Audio540779 screen = start();

		click(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());

		// Repeat cycles on each tap: the first turns on repeating the current song, the second
		// repeating all songs.
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());

		// After a restart the menu check marks must match the modes set by the indicator buttons.
		screen = restart();
		assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(screen).findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void optionsMenuModesAreKeptAfterARestart() throws Exception {
		Audio540779 screen = start();

		choose(screen, R.id.shuffle_mode_on);
		choose(screen, R.id.repeat_mode_single);
		// The modes chosen from the menu must survive the screen being destroyed and started
		// again.
		screen = restart();

		assertTrue(menu(screen).findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu(screen).findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

		// Choosing the off items must return both modes to their defaults.
		choose(screen, R.id.shuffle_mode_off);
		choose(screen, R.id.repeat_mode_off);
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
		assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
	}

	@Test
	public void seekBarMovesPlayback() throws Exception {
		Audio540779 screen = start();
		Host.tapRow(screen, 0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);

		// What the framework reports while the user drags the thumb
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
		// Idling lets the seek request reach the player and the time label update.
		Host.idle();

		// A drag to 2000 ms moves playback there, shown as 0:02.
		assertEquals(2000, audio.getPosition());
		assertEquals("0:02", text(screen, R.id.time_current));
	}

	@Test
	public void shareNowPlayingSendsThePlayingTitle() throws Exception {
		Audio540779 screen = start();
		Host.tapRow(screen, 2);

		choose(screen, R.id.share);

		assertEquals("Listening to Song three", Host.sharedText(screen));
	}

	@Test
	public void rowShareSendsTheTrackWithItsWebAddress() throws Exception {
		Audio540779 screen = start();

		// Row 3 is the fourth row, so the shared text names Song four and its web address.
		Host.pickFromRowMenu(screen, 3, screen.getString(R.string.audio_context_menu_share));

		assertEquals("Listening to Song four https://example.com/songs/Audio540779/song4.mp3", Host.sharedText(screen));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		Audio540779 screen = start();

		// Triggered without running services, so the refresh view can be seen expanded while the
		// expand request is still queued.
		menu(screen).performIdentifierAction(R.id.refresh, 0);
		assertTrue(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
		// peek leaves the intent queued, so runStartedServices below still handles it.
		Intent expand = shadowOf(Host.app()).peekNextStartedService();
		assertEquals("com.lorvivex.freekidssongsoffline.Audio540779.PlaylistManager.action.EXPAND", expand.getAction());
		Host.runStartedServices();

		// Once the expansion has run, the refresh view collapses again.
		assertFalse(menu(screen).findItem(R.id.refresh).isActionViewExpanded());
		assertEquals(List.of("Song one", "Song two", "Song three", "Song four"), Host.rows(screen));
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		Audio540779 screen = start();
		Host.tapRow(screen, 0);

		choose(screen, R.id.stop);

		assertTrue(audio.isStopped());
		// Stopping resets the current time to 0:00 and offers play again.
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
		// Tags are keyed by the same asset offset as in setUp; only artist and year are
		// registered, so the album row stays hidden.
		AssetFileDescriptor fd = Host.app().getAssets().openFd("Audio540779_track1.wav");
		DataSource track = DataSource.toDataSource("asset at " + fd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Singers");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));

		assertEquals("Song one", dialogText(R.id.title_text));
		assertEquals("The Singers", dialogText(R.id.artist_text));
		assertNull(dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals("Placeholder song one (silence)", dialogText(R.id.description_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		// From this body the dialog shows 5 current and 8 unique listeners, a peak of 12, a
		// maximum of 100, 128 kbps, and the last field, Morning show, under the title.
		savePlaylist(streamServer("<html><body>5,1,12,100,8,128,Morning show</body></html>"), "Radio", TrackType.LIVE_STREAM);
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));

		// The dialog lines are compared with the platform line separator.
		String nl = System.lineSeparator();
		assertEquals("Radio" + nl + nl + "Morning show", dialogText(R.id.title_text));
		assertEquals("Status: online" + nl + "Listeners: 5 current, 8 unique" + nl + "Peak listeners: 12" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
		assertEquals("Test track", dialogText(R.id.description_text));
	}

	@Test
	public void streamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// A page without the comma-separated fields gives no statistics, so only the title shows.
		savePlaylist(streamServer("<html>Not a status page</html>"), "Radio", TrackType.LIVE_STREAM);
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
		assertEquals("Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		pressOk();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_track_info));
		assertEquals("Radio", dialogText(R.id.title_text));
		// The second lookup of the same stream must not ask the server again.
		assertEquals(1, statusRequests.get());
	}

	@Test
	public void setAsRingtoneAfterWriteSettingsAndStorageAreAllowed() throws Exception {
		// Write settings starts refused, so picking the ringtone row first shows an explanation
		// dialog.
		setWriteSettingsAllowed(false);
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 1, screen.getString(R.string.audio_context_menu_ringtone));
		pressOk();
		// Confirming it opens the system screen for managing write settings.
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

		setWriteSettingsAllowed(true);
		// The result comes back canceled, yet the flow goes on to ask for storage, since the app
		// op is now allowed.
		shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(WRITE_STORAGE, storage.requestedPermissions[0]);
		// No service is started while storage is still missing.
		assertNull(shadowOf(Host.app()).peekNextStartedService());

		shadowOf(Host.app()).grantPermissions(WRITE_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		// With storage granted, the service is started with the tapped row's item and the ringtone
		// type.
		Intent set = shadowOf(Host.app()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		assertEquals("Song two", ((AudioItem) set.getParcelableExtra(SET_SOUND + "AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SET_SOUND + "RINGTONE_TYPE", 0));
	}

	@Test
	public void notificationSoundIsSetAtOnceWithBothPermissionsHeld() throws Exception {
		// Write settings is left as it is, and storage is granted, so no dialog comes between the
		// pick and the service.
		shadowOf(Host.app()).grantPermissions(WRITE_STORAGE);
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 2, screen.getString(R.string.audio_context_menu_notification_sound));

		Intent set = shadowOf(Host.app()).getNextStartedService();
		assertEquals("Song three", ((AudioItem) set.getParcelableExtra(SET_SOUND + "AUDIO_ITEM")).title);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(SET_SOUND + "RINGTONE_TYPE", 0));
	}

	@Test
	public void alarmSoundIsNotSetWhenWriteSettingsStaysRefused() throws Exception {
		setWriteSettingsAllowed(false);
		shadowOf(Host.app()).grantPermissions(WRITE_STORAGE);
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
		pressOk();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		// Write settings is still refused when the settings screen returns, so nothing is started.
		shadowOf(screen).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);

		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void storageRefusedLeavesTheSoundUnset() throws Exception {
		Audio540779 screen = start();

		Host.pickFromRowMenu(screen, 0, screen.getString(R.string.audio_context_menu_alarm_sound));
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		// A denied storage request ends the flow without starting the service.
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });

		assertNull(shadowOf(Host.app()).peekNextStartedService());
	}

	@Test
	public void rotationKeepsTheTrackInfoAndTheNowPlayingTitle() throws Exception {
		Audio540779 screen = start();
		Host.tapRow(screen, 1);
		Host.pickFromRowMenu(screen, 1, screen.getString(R.string.audio_context_menu_track_info));

		// recreate() replaces the screen as a rotation would; the controller at index 0 is the one
		// started above.
		screen = screens.get(0).recreate().get();
		Host.runStartedServices();

		// The track-info dialog is shown again after recreation, still for the row that was
		// picked.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Song two", dialogText(R.id.title_text));
		assertEquals("Placeholder song two (silence)", dialogText(R.id.description_text));
		assertEquals("Song two", text(screen, R.id.track_title));
		// Playback goes on through recreation, since it is held by the service, not the screen.
		assertTrue(audio.isPlaying());
	}

	@Test
	public void trackInfoStillLoadingAtARotationShowsAfterIt() throws Exception {
		start();
		assertEquals("Song two", Host.trackInfoAfterARotationMidLookup(screens.get(0)));
	}

	@Test
	public void progressDialogWithNoPendingTrackSaysNoTrackInfo() throws Exception {
		Audio540779 screen = start();

		// Android shows dialog 3 again after a recreation that came between a lookup's end and
		// its dialog: no track is pending then
		screen.showDialog(3);
		Host.idle();

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		// The progress dialog is removed rather than left registered under id 3.
		assertNull(shadowOf(screen).getDialogById(3));
	}

	@Test
	public void launchIntentAutoPlaysItsTrack() throws Exception {
		// The AutoPlayTrack extra is a zero-based row index, so 2 plays the third song.
		Audio540779 screen = start(new Intent().putExtra("AutoPlayTrack", 2));

		assertTrue(audio.isPlaying());
		assertEquals("Song three", audio.getCurrentItem().title);
		assertEquals("Song three", text(screen, R.id.track_title));
	}

	@Test
	public void shuffledRowsShowTheNewOrder() throws Exception {
		Host.shuffledRowPlaysWhatItShows(start(), audio);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowOnScreen() throws Exception {
		// A longer list is saved under the same class name, playlist name and file, so the playing
		// row can sit off screen.
		Host.saveLongPlaylist(Audio540779.class.getName(), "Audio540779/playlist_982379_856181_540779", "Audio540779_playlist.json", "Audio540779_track1.wav");
		Host.goToCurrentTrackShowsItsRow(start(), 34);
	}
}
