/*
 * Drives the Audio542429 screen under Robolectric as a user would, and checks both what the screen
 * shows and what the shared AudioService reports. setUp registers the bundled WAV assets with the
 * player and tag-reader shadows under keys built from their offsets, makes AsyncTask work run at
 * once, and binds the playback and cache services once per test. Every screen opened through
 * launch is kept in screens so tearDown can close whatever a test left open. Tests that restart
 * the screen destroy the first one themselves before starting the second. A test that needs a
 * status page keeps its HTTP server in server, and tearDown stops it.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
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

/**
 * Runs the Audio542429 screen as its user does: taps on rows and controls, its options menu and
 * a row's context menu, with the real AudioService and playlist manager behind it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class Audio542429Test {
	/**
	 * Package prefix that the playlist name and the SetRingtoneService extra keys are built from;
	 * it ends in a dot so names append directly.
	 */
	private static final String PKG = "com.lorvivex.freekidssongsoffline.";
	/**
	 * Titles of the four default rows in order; tests pick rows by index into this list, so row 1
	 * is Song two.
	 */
	private static final List<String> TITLES = Arrays.asList("Song one", "Song two", "Song three", "Song four");

	/**
	 * Every controller that launch created, in order, so tearDown can reach screens a test did not
	 * close.
	 */
	private final List<ActivityController<Audio542429>> screens = new ArrayList<>();
	/**
	 * The tests assert on this instance right after tapping a screen, so a test can check playback
	 * state and modes without reading them off a view.
	 */
	private AudioService service;
	/**
	 * Null unless a test serves a status page; tearDown stops it only then.
	 */
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// The player and the tag reader know an asset by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Only tracks 1 to 3 are registered; each reports a length of 60000 ms and no preparation
		// delay, so preparing completes at once.
		for (int i = 1; i <= 3; i++) {
			ShadowMediaPlayer.addMediaInfo(asset("Audio542429_track" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Track-info lookups run as soon as they are started; their results come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		service = Host.bind(AudioService.class);
		Host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Screens left open would still get this app's local broadcasts in the next test.
		for (ActivityController<Audio542429> screen : screens) {
			// Screens the test already destroyed, like the first screen in the restart tests, are
			// skipped rather than taken through the lifecycle again.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		if (server != null) {
			server.stop(0);
		}
		Host.destroyBound();
	}

	/**
	 * Builds the same "asset at" key that the transform in setUp makes from the app's own
	 * descriptor, so info registered under it is found when the app opens the asset; the
	 * descriptor is closed once its offset is read.
	 */
	private static DataSource asset(String name) throws Exception {
		try (AssetFileDescriptor fd = Host.app().getAssets().openFd(name)) {
			return DataSource.toDataSource("asset at " + fd.getStartOffset());
		}
	}

	/**
	 * setup() takes the screen through create, start, resume and visible, and started services
	 * then run so the list and the service state are ready before the test acts; a null intent
	 * gives a plain launch.
	 */
	private ActivityController<Audio542429> launch(Intent intent) throws Exception {
		ActivityController<Audio542429> screen = Robolectric.buildActivity(Audio542429.class, intent).setup();
		screens.add(screen);
		Host.runStartedServices();
		return screen;
	}

	private Audio542429 start() throws Exception {
		return launch(null).get();
	}

	/** Saves the screen's list file as a list of earlier days would have left it. */
	private static void saveList(String[] files, String[] titles, String[] types) throws Exception {
		// files, titles and types are read together by index, so a row's type sits at the same
		// position as its file; the screen reads this same file name, as the first-start test
		// shows.
		Playlist list = new Playlist.PlaylistBuilder(PKG + "Audio542429", "Audio542429/playlist_982379_856181_542429")
				.addTracks(files, titles, null, types).build();
		new Playlist.PlaylistFile(list).save(Host.app(), "Audio542429_playlist.json");
	}

	/**
	 * Idles first so pending main-looper work, such as a menu rebuild after the screen starts, has
	 * run before the item's checked state is read.
	 */
	private static MenuItem menuItem(Activity screen, int id) {
		Host.idle();
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
	}

	/**
	 * performIdentifierAction acts as a pick of the item with that id; started services run
	 * afterwards, so actions such as refresh or stop have taken effect when this returns.
	 */
	private static void chooseMenu(Activity screen, int id) throws Exception {
		Host.idle();
		((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
		Host.runStartedServices();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null for a view that is not visible, so a test can assert that a dialog field is
	 * hidden rather than empty.
	 */
	private static String text(Dialog dialog, int id) {
		TextView view = dialog.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	private String serveStatusPage(String body, AtomicInteger hits) throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, while the returned stream address ends in /stream, so the page
		// is fetched only if the lookup asks that path on the stream's host and port; each request
		// adds one to hits.
		server.createContext("/7.html", exchange -> {
			hits.incrementAndGet();
			byte[] page = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, page.length);
			exchange.getResponseBody().write(page);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	@Test
	public void firstStartShowsTitleAndTracksExpandedAndSavedByItsManager() throws Exception {
		Audio542429 screen = start();

		// No list file exists yet, so the title and the four rows come from the screen's default
		// list.
		assertEquals("Songs 9", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(TITLES, Host.rows(screen));
		// The manager reports SAVED, and the file it wrote loads back with all four tracks.
		assertEquals(PlaylistStatus.SAVED, Audio542429_PlaylistManager.readStatus(screen));
		Playlist.PlaylistFile saved = new Playlist.PlaylistFile();
		saved.load(screen, "Audio542429_playlist.json");
		assertEquals(4, saved.toPlaylist(screen).size());
	}

	@Test
	public void nextStartShowsTheSavedList() throws Exception {
		// One saved track replaces the four default rows on the next start.
		saveList(new String[] { "Audio542429_track2.wav" }, new String[] { "Saved song" }, null);

		assertEquals(Arrays.asList("Saved song"), Host.rows(start()));
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		Audio542429 screen = start();

		Host.tapRow(screen, 1);

		assertTrue(service.isPlaying());
		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playPausePreviousAndNextButtonsDriveTheService() throws Exception {
		Audio542429 screen = start();

		// With no row chosen, play starts the first row.
		Host.tap(screen, R.id.play);
		assertEquals("Song one", text(screen, R.id.track_title));
		Host.tap(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		Host.tap(screen, R.id.next);
		assertEquals("Song two", text(screen, R.id.track_title));
		// Previous after next goes back to Song one and leaves it playing, although the track was
		// paused before next.
		Host.tap(screen, R.id.prev);
		assertTrue(service.isPlaying());
		assertEquals("Song one", text(screen, R.id.track_title));
	}

	@Test
	public void indicatorsSwitchShuffleAndRepeatAndTheModesStayAfterARestart() throws Exception {
		ActivityController<Audio542429> first = launch(null);

		// One tap on each indicator turns shuffle on and moves repeat from off to the single
		// track, as both the toasts and the service's mode show.
		Host.tap(first.get(), R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.tap(first.get(), R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The first screen is gone before the second starts, so the checked menu items must come
		// from the kept modes.
		first.pause().stop().destroy();

		Audio542429 screen = start();
		assertTrue(menuItem(screen, R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(screen, R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void optionsMenuSetsShuffleAndRepeatAndTheModesStayAfterARestart() throws Exception {
		ActivityController<Audio542429> first = launch(null);

		chooseMenu(first.get(), R.id.shuffle_mode_on);
		chooseMenu(first.get(), R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		first.pause().stop().destroy();

		Audio542429 screen = start();
		assertTrue(menuItem(screen, R.id.shuffle_mode_on).isChecked());
		assertTrue(menuItem(screen, R.id.repeat_mode_all).isChecked());
		// From repeat-all, one tap on the indicator turns repeat off, so the cycle steps from all
		// straight to off.
		Host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void movingTheSeekBarMovesPlayback() throws Exception {
		Audio542429 screen = start();
		Host.tapRow(screen, 0);

		SeekBar seekBar = screen.findViewById(R.id.seekbar);
		// DPAD_RIGHT moves the bar by its key increment, and the assertions show the player
		// seeking to the matching time.
		seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		Host.idle();

		// A key step is a twentieth of the track; the player goes on from there.
		assertTrue(service.getPosition() >= 3000 && service.getPosition() < 4000);
		// A twentieth of the 60000 ms track registered in setUp is 3000 ms, shown as 0:03.
		assertEquals("0:03", text(screen, R.id.time_current));
	}

	@Test
	public void shareSendsTheTrackPlayingAndARowSharesItsOwnTrack() throws Exception {
		Audio542429 screen = start();
		Host.tapRow(screen, 1);

		// The options-menu share uses the playing track, Song two, while the row menu shares the
		// row it was opened on, row 2.
		chooseMenu(screen, R.id.share);
		assertEquals("Listening to Song two", Host.sharedText(screen));
		Host.pickFromRowMenu(screen, 2, "Share");
		assertEquals("Listening to Song three", Host.sharedText(screen));
	}

	@Test
	public void sharingAWebTrackAddsItsAddress() throws Exception {
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 3, "Share");

		// A web row's share text ends with its address after the title.
		assertEquals("Listening to Song four https://example.com/songs/Audio542429/song4.mp3", Host.sharedText(screen));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		saveList(new String[] { "Audio542429_track2.wav" }, new String[] { "Saved song" }, null);
		Audio542429 screen = start();

		// Refresh drops the one saved row and shows the four default titles again.
		chooseMenu(screen, R.id.refresh);

		assertEquals(TITLES, Host.rows(screen));
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		Audio542429 screen = start();
		Host.tapRow(screen, 2);

		chooseMenu(screen, R.id.stop);

		assertTrue(service.isStopped());
		// After stop the title is empty and the play button shows again.
		assertEquals("", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource song = asset("Audio542429_track1.wav");
		// Tags go under the same asset key the app's retriever uses, so only track one has them.
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(song, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 0, "Track info");

		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		assertEquals("Song one", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("First Album", text(info, R.id.album_text));
		assertEquals("2001", text(info, R.id.year_text));
		// The shoutcast_text field stays hidden for an asset.
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("Placeholder song one (silence)", text(info, R.id.description_text));
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTitleAndDescriptionOnly() throws Exception {
		// gone.wav is not among the assets, so no tags can be read; the title still comes from the
		// saved list.
		saveList(new String[] { "gone.wav" }, new String[] { "Gone song" }, null);
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 0, "Track info");

		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Gone song", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		// The seven comma-separated fields come back below as current listeners 7, status online,
		// peak 12, max 100, unique 5, bitrate 128 kbps and the current song.
		String stream = serveStatusPage("<html><body>7,1,12,100,5,128,Morning show</body></html>", new AtomicInteger());
		saveList(new String[] { stream }, new String[] { "Radio" }, new String[] { "stream" });
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 0, "Track info");

		Dialog info = ShadowDialog.getLatestDialog();
		// The dialog joins its lines with the platform line separator, so the expected text uses
		// it too; the title is followed by a blank line and then the stream's current song.
		String nl = System.getProperty("line.separator");
		assertEquals("Radio" + nl + nl + "Morning show", text(info, R.id.title_text));
		assertEquals("Status: online" + nl + "Listeners: 7 current, 5 unique" + nl + "Peak listeners: 12" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		AtomicInteger hits = new AtomicInteger();
		// A page without the comma list gives no statistics.
		String stream = serveStatusPage("<html>no statistics here</html>", hits);
		saveList(new String[] { stream }, new String[] { "Radio" }, new String[] { "stream" });
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 0, "Track info");
		ShadowDialog.getLatestDialog().dismiss();
		Host.pickFromRowMenu(screen, 0, "Track info");

		// hits stays at 1 because the second lookup does not ask the server again, and the dialog
		// still shows only the title.
		assertEquals(1, hits.get());
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("Radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
	}

	@Test
	public void withNoTrackToLookUpTheScreenSaysSo() throws Exception {
		Audio542429 screen = start();

		// Opens dialog 3 directly, without a row picked from a row menu first; the screen answers
		// with a toast.
		screen.showDialog(3);
		Host.idle();

		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	/** Says OK to the screen's question and comes back from the settings screen it opens. */
	private static void allowInSettings(Activity screen, boolean allowed) {
		// Checks the message, presses OK and expects settings to open for a result; the setting is
		// changed before the result comes back, and the result is RESULT_OK either way, so the
		// screen can tell a refusal only by checking the setting again.
		Dialog question = ShadowDialog.getLatestDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), text(question, android.R.id.message));
		((android.support.v7.app.AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
		Host.allowWriteSettings(allowed);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		Host.idle();
	}

	/** The sound the screen asked SetRingtoneService to set, as "type title". */
	private static String soundSet() {
		// getNextStartedService takes the oldest started service intent off the queue; the result
		// is the type number and the title, for example TYPE_RINGTONE with Song one, and -1 when
		// the type extra is missing.
		Intent set = shadowOf(Host.app()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		AudioItem item = set.getParcelableExtra(PKG + "SetRingtoneService.AUDIO_ITEM");
		return set.getIntExtra(PKG + "SetRingtoneService.RINGTONE_TYPE", -1) + " " + item.title;
	}

	@Test
	public void setsTheNotificationSoundAtOnceWhenEverythingIsAllowed() throws Exception {
		// Storage is mounted, settings are writable and storage is granted, so nothing needs
		// asking and the sound is set straight from the row menu.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.allowWriteSettings(true);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 1, "Set as notification sound");

		assertEquals(RingtoneManager.TYPE_NOTIFICATION + " Song two", soundSet());
	}

	@Test
	public void setsTheRingtoneOnceTheUserAllowsSettingsAndStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.allowWriteSettings(false);
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 0, "Set as ringtone");
		allowInSettings(screen, true);
		// The storage request comes only after settings are allowed; the grant is set on the app
		// before the result arrives, so a later check passes too.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(storage.requestedPermissions));
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });

		assertEquals(RingtoneManager.TYPE_RINGTONE + " Song one", soundSet());
	}

	@Test
	public void setsNoAlarmSoundWhenTheUserRefusesSettings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.allowWriteSettings(false);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 2, "Set as alarm sound");
		allowInSettings(screen, false);

		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void setsNoSoundWhenTheUserRefusesStorage() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Host.allowWriteSettings(true);
		Audio542429 screen = start();

		Host.pickFromRowMenu(screen, 2, "Set as alarm sound");
		// Settings are already writable, so the storage request comes at once; a denied result
		// ends with no service started.
		ShadowActivity.PermissionsRequest storage = shadowOf(screen).getLastRequestedPermission();
		screen.onRequestPermissionsResult(storage.requestCode, storage.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });

		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void rotationKeepsTheTrackPlayingAndTheOpenTrackInfo() throws Exception {
		ActivityController<Audio542429> controller = launch(null);
		Host.tapRow(controller.get(), 1);
		Host.pickFromRowMenu(controller.get(), 0, "Track info");

		// recreate rebuilds the screen as a rotation does, and services run again for the new
		// instance.
		controller.recreate();
		Host.runStartedServices();

		Audio542429 screen = controller.get();
		assertEquals("Song two", text(screen, R.id.track_title));
		Dialog info = ShadowDialog.getLatestDialog();
		assertTrue(info.isShowing());
		// The info dialog for row 0 shows again after the rotation, while the title still shows
		// the playing row 1.
		assertEquals("Song one", text(info, R.id.title_text));
	}

	@Test
	public void trackInfoStillLoadingAtARotationShowsAfterIt() throws Exception {
		assertEquals("Song two", Host.trackInfoAfterARotationMidLookup(launch(null)));
	}

	@Test
	public void aTrackNamedByTheLaunchIntentPlaysOnceTheListIsReady() throws Exception {
		// AutoPlayTrack is a row index, so 2 plays the third title once the list has loaded.
		Intent intent = new Intent(Host.app(), Audio542429.class).putExtra("AutoPlayTrack", 2);

		Audio542429 screen = launch(intent).get();

		assertTrue(service.isPlaying());
		assertEquals("Song three", text(screen, R.id.track_title));
	}

	@Test
	public void shuffledRowsShowTheNewOrder() throws Exception {
		Host.shuffledRowPlaysWhatItShows(start(), service);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowOnScreen() throws Exception {
		Host.saveLongPlaylist(PKG + "Audio542429", "Audio542429/playlist_982379_856181_542429", "Audio542429_playlist.json", "Audio542429_track1.wav");
		// The long list is saved before start so the screen loads it; 34 is the row the check
		// expects to see.
		Host.goToCurrentTrackShowsItsRow(start(), 34);
	}
}
