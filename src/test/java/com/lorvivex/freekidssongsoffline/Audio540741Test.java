/*
 * Robolectric tests that drive the Audio540741 screen the way a user does, through row taps,
 * buttons, the options menu, row menus and dialogs, and then check both its views and the bound
 * AudioService. setUp registers a 3000 ms duration for asset tracks 1 to 3, keyed by each asset's
 * offset in the package. It also runs background tasks inline, reports storage as mounted and
 * binds AudioService and AudioCacheService. Each start records its controller so that restart and
 * rotate act on the latest one and tearDown can destroy any left alive. After each tap or menu
 * pick, started services are run so the service has handled the command before anything is
 * asserted. A loopback HTTP server serves a stream's status page and counts how often it is
 * fetched.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Screen Audio540741 driven as its user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class Audio540741Test {
	/**
	 * Prefix for the intent extra keys of SetRingtoneService and for the playlist name built in
	 * savePlaylist.
	 */
	private static final String PREFIX = "com.lorvivex.freekidssongsoffline.";
	/**
	 * File in the app's storage where the screen's playlist is saved; writing it before start
	 * makes the screen load it instead of expanding the four built-in rows.
	 */
	private static final String LIST_FILE = "Audio540741_playlist.json";
	/**
	 * Web address expected after the fourth row's title in its share text.
	 */
	private static final String WEB_TRACK = "https://example.com/songs/Audio540741/song4.mp3";

	/**
	 * Every controller started, in order; restart destroys the last one, so tearDown skips
	 * controllers already destroyed.
	 */
	private final List<ActivityController<Audio540741>> screens = new ArrayList<>();
	/**
	 * Kept from setUp so tests can read play state, current item and position straight from the
	 * service.
	 */
	private AudioService service;
	/**
	 * Activity of the latest start or rotation; helpers look up views on it, so rotate must read
	 * it again from the controller.
	 */
	private Audio540741 screen;
	/**
	 * Null unless streamUrl ran; tearDown stops it only then.
	 */
	private HttpServer server;
	/**
	 * Atomic because the server's handler runs on the server's own thread while the test reads the
	 * count.
	 */
	private final AtomicInteger statusPageHits = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		// The player and the tag reader know an asset by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
		// Track 4 is never registered, because the share test shows it is a web address rather
		// than an asset; 3000 ms is what time_total later shows as "0:03".
		for (int i = 1; i <= 3; i++) {
			// asset() builds the same "asset at <offset>" key that the transform above gives the
			// player, so the registered duration is found when the screen opens that asset.
			ShadowMediaPlayer.addMediaInfo(asset("Audio540741_track" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(3000, 0));
		}
		// Background lookups run where they are started; their results still come through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		service = Host.bind(AudioService.class);
		Host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// restart has already destroyed the earlier controllers, so only those still alive are
		// paused, stopped and destroyed here.
		for (ActivityController<Audio540741> controller : screens) {
			if (!controller.get().isDestroyed()) {
				controller.pause().stop().destroy();
			}
		}
		if (server != null) {
			server.stop(0);
		}
		// Runs after the screens are destroyed, so their unbinding happens while the services
		// still exist.
		Host.destroyBound();
	}

	/**
	 * Opens the asset's descriptor only to read its start offset and closes it again; the returned
	 * key matches the transform in setUp, so media info and metadata registered under it reach the
	 * screen's player and tag reader.
	 */
	private static DataSource asset(String name) throws IOException {
		try (AssetFileDescriptor fd = Host.app().getAssets().openFd(name)) {
			return DataSource.toDataSource("asset at " + fd.getStartOffset());
		}
	}

	private void start() throws Exception {
		start(new Intent(Host.app(), Audio540741.class));
	}

	private void start(Intent intent) throws Exception {
		// setup() takes the activity through create, start, resume and visible; services are then
		// run so that whatever the screen sent on start is handled before the test goes on.
		ActivityController<Audio540741> controller = Robolectric.buildActivity(Audio540741.class, intent).setup();
		screens.add(controller);
		Host.runStartedServices();
		screen = controller.get();
	}

	/**
	 * Destroys the latest screen, lets services handle what its teardown sent, then opens a fresh
	 * one; tests use this to show that shuffle and repeat settings outlive the activity.
	 */
	private void restart() throws Exception {
		screens.get(screens.size() - 1).pause().stop().destroy();
		Host.runStartedServices();
		start();
	}

	/** The list a former start saved, as the test's own playlist file. */
	private static void savePlaylist(String[] uris, String[] titles, String[] types) throws IOException {
		// Passing null descriptions leaves only titles; row 0 of a saved list is what tests such
		// as the missing-asset case pick from.
		Playlist list = new Playlist.PlaylistBuilder(PREFIX + "Audio540741", "Audio540741/playlist_982379_856181_540741")
				.addTracks(uris, titles, null, types).build();
		new Playlist.PlaylistFile(list).save(Host.app(), LIST_FILE);
	}

	private String streamUrl(String statusPage) throws IOException {
		// Port 0 lets the system choose a free port on loopback, which is read back below to build
		// the address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html has a handler; the returned /stream address is the track's URI, and looking
		// up its track info is what brings a request here, counted in statusPageHits.
		server.createContext("/7.html", exchange -> {
			statusPageHits.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			// The body length is sent as a fixed content length before the body is written.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/**
	 * Child index equals list position only while the list is unscrolled; the tall w360dp-h1200dp
	 * qualifier keeps all four rows laid out.
	 */
	private View row(int position) {
		RecyclerView list = screen.findViewById(R.id.recycler);
		return list.getChildAt(position);
	}

	private void rotate() throws Exception {
		ActivityController<Audio540741> controller = screens.get(screens.size() - 1);
		Configuration land = new Configuration(screen.getResources().getConfiguration());
		land.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(land).visible();
		screen = controller.get();
		Host.runStartedServices();
	}

	/**
	 * entry is the string resource of the row menu item; its text is what Host matches on.
	 */
	private void pick(int position, int entry) {
		Host.pickFromRowMenu(screen, position, screen.getString(entry));
	}

	/**
	 * Services are run after the click so AudioService has handled the play, pause or skip before
	 * views are asserted.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		Host.runStartedServices();
	}

	private void menu(int id) throws Exception {
		shadowOf(screen).clickMenuItem(id);
		Host.runStartedServices();
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns null for a view that isn't VISIBLE, so assertNull means the field is hidden, not
	 * that it shows empty text.
	 */
	private static String dialogText(int id) {
		View view = ShadowDialog.getLatestDialog().findViewById(id);
		return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
	}

	/**
	 * onPrepareOptionsMenu is called first so the check marks reflect the screen's current modes,
	 * for example after a restart.
	 */
	private boolean checked(int id) {
		Menu menu = shadowOf(screen).getOptionsMenu();
		screen.onPrepareOptionsMenu(menu);
		return menu.findItem(id).isChecked();
	}

	/** Taps OK in the permission dialog; returns the screen it opens. */
	private Intent confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper so the click's effects run, then takes the activity the
		// confirmation started.
		Host.idle();
		return shadowOf(screen).getNextStartedActivity();
	}

	/**
	 * Consumes the next started service intent, so each call checks a different request; the -1
	 * default makes a missing type extra fail instead of matching 0.
	 */
	private static void assertSoundRequest(String title, int type) {
		Intent intent = shadowOf(Host.app()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		AudioItem item = intent.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
		assertEquals(title, item.title);
		assertEquals(type, intent.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	/**
	 * Sets this app's WRITE_SETTINGS app-op for its own uid: MODE_ERRORED when refused,
	 * MODE_ALLOWED when granted.
	 */
	private static void refuseWriteSettings(boolean refused) {
		AppOpsManager appOps = Host.app().getSystemService(AppOpsManager.class);
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Host.app().getApplicationInfo().uid,
				Host.app().getPackageName(), refused ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
	}

	// Jobs

	@Test
	public void firstStartShowsTitleAndTracksExpandedAndSavedByItsManager() throws Exception {
		start();

		assertEquals("Songs 4", screen.getTitle().toString());
		// With no saved file, the first start expands the four built-in rows and its manager saves
		// them, which the next two assertions check.
		assertEquals(List.of("Song one", "Song two", "Song three", "Song four"), Host.rows(screen));
		assertTrue(screen.getFileStreamPath(LIST_FILE).exists());
		assertEquals(PlaylistStatus.SAVED, Audio540741_PlaylistManager.readStatus(screen));
	}

	@Test
	public void nextStartLoadsTheSavedList() throws Exception {
		// A single saved row is enough to tell a loaded list from the four expanded rows.
		savePlaylist(new String[] { "Audio540741_track2.wav" }, new String[] { "Saved song" }, null);

		start();

		assertEquals(List.of("Saved song"), Host.rows(screen));
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		start();

		row(1).performClick();
		Host.runStartedServices();

		assertTrue(service.isPlaying());
		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playButtonPlaysTheCurrentTrack() throws Exception {
		start();

		click(R.id.play);

		assertTrue(service.isPlaying());
		assertEquals("Song one", text(R.id.track_title));
		// The 3000 ms registered in setUp is shown as "0:03".
		assertEquals("0:03", text(R.id.time_total));
	}

	@Test
	public void pauseButtonPausesPlayback() throws Exception {
		start();
		click(R.id.play);

		click(R.id.pause);

		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextButtonPlaysTheNextTrack() throws Exception {
		start();
		click(R.id.play);

		click(R.id.next);

		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(R.id.track_title));
	}

	@Test
	public void previousButtonPlaysThePreviousTrack() throws Exception {
		start();
		// Row 2 is "Song three", so going back lands on "Song two".
		row(2).performClick();
		Host.runStartedServices();

		click(R.id.prev);

		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(R.id.track_title));
	}

	@Test
	public void shuffleIndicatorTurnsShuffleOnAndARestartKeepsIt() throws Exception {
		start();

		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		restart();

		assertTrue(checked(R.id.shuffle_mode_on));
	}

	@Test
	public void shuffleFromTheMenuIsKeptAfterARestart() throws Exception {
		start();

		menu(R.id.shuffle_mode_on);
		restart();

		assertTrue(checked(R.id.shuffle_mode_on));
	}

	@Test
	public void repeatIndicatorCyclesOffOneAndAll() throws Exception {
		start();

		// Three taps cycle off → single → all → off, each announced by a toast.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatFromTheMenuIsKeptAfterARestart() throws Exception {
		start();

		menu(R.id.repeat_mode_single);
		restart();

		assertTrue(checked(R.id.repeat_mode_single));
		assertFalse(checked(R.id.repeat_mode_off));
	}

	@Test
	public void seekBarMovesPlayback() throws Exception {
		start();
		click(R.id.play);
		SeekBar bar = screen.findViewById(R.id.seekbar);

		// Calls the listener directly with fromUser true, as a drag would; 2000 ms then shows as
		// "0:02".
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2000, true);
		Host.idle();

		assertEquals(2000, service.getPosition());
		assertEquals("0:02", text(R.id.time_current));
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		start();
		row(1).performClick();
		Host.runStartedServices();

		menu(R.id.share);

		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Song two", share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void rowShareSendsTheTrackWithItsWebAddress() throws Exception {
		start();

		// Row 3 is "Song four", whose share text ends with WEB_TRACK.
		pick(3, R.string.audio_context_menu_share);

		Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals("Listening to Song four " + WEB_TRACK, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		savePlaylist(new String[] { "Audio540741_track2.wav" }, new String[] { "Saved song" }, null);
		start();

		// Refresh throws away the single saved row and expands the four built-in rows again.
		menu(R.id.refresh);

		assertEquals(List.of("Song one", "Song two", "Song three", "Song four"), Host.rows(screen));
	}

	@Test
	public void stopStopsPlayback() throws Exception {
		start();
		click(R.id.play);

		menu(R.id.stop);

		assertTrue(service.isStopped());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Metadata is registered under the same key the screen's tag reader will use for this
		// asset.
		DataSource track = asset("Audio540741_track1.wav");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(track, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
		start();

		pick(0, R.string.audio_context_menu_track_info);

		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("Song one", dialogText(R.id.title_text));
		assertEquals("The Band", dialogText(R.id.artist_text));
		assertEquals("First Album", dialogText(R.id.album_text));
		assertEquals("2001", dialogText(R.id.year_text));
		assertEquals("Placeholder song one (silence)", dialogText(R.id.description_text));
		assertNull(dialogText(R.id.shoutcast_text));
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		// The body is one comma-separated line; the assertions below show 12 as current listeners,
		// 40 as peak, 100 as max, 9 as unique, 128 as bitrate and the last field as the
		// now-playing title.
		String url = streamUrl("<html><body>12,1,40,100,9,128,Now On Air</body></html>");
		savePlaylist(new String[] { url }, new String[] { "Radio" }, new String[] { "stream" });
		start();

		pick(0, R.string.audio_context_menu_track_info);

		// Expected lines are joined with the platform separator, and the title has a blank line
		// before the now-playing text.
		String nl = System.lineSeparator();
		assertEquals("Radio" + nl + nl + "Now On Air", dialogText(R.id.title_text));
		assertEquals("Status: online" + nl + "Listeners: 12 current, 9 unique" + nl + "Peak listeners: 40" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", dialogText(R.id.shoutcast_text));
	}

	@Test
	public void setAsRingtoneWithBothPermissions() throws Exception {
		// Storage permission is granted and WRITE_SETTINGS is left at its default, so the request
		// goes out without any dialog.
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();

		pick(0, R.string.audio_context_menu_ringtone);

		assertSoundRequest("Song one", RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void setAsNotificationSoundOnceWriteSettingsIsGranted() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With WRITE_SETTINGS refused the screen asks first; access is granted before the result
		// arrives, so the returned OK leads straight to the request for row 1.
		refuseWriteSettings(true);
		start();

		pick(1, R.string.audio_context_menu_notification_sound);
		assertEquals(screen.getString(R.string.write_settings_permission_request), dialogText(android.R.id.message));
		Intent settings = confirm();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		refuseWriteSettings(false);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		assertSoundRequest("Song two", RingtoneManager.TYPE_NOTIFICATION);
	}

	@Test
	public void setAsAlarmSoundAsksForStorage() throws Exception {
		start();

		pick(2, R.string.audio_context_menu_alarm_sound);
		// The screen asks for storage with request code 3; the grant is made before that code and
		// a granted result are delivered, as the system would do.
		assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		screen.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		assertSoundRequest("Song three", RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void refusedWriteSettingsSetsNoSound() throws Exception {
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		refuseWriteSettings(true);
		start();

		pick(2, R.string.audio_context_menu_alarm_sound);
		// A cancelled settings screen must start no service at all.
		shadowOf(screen).receiveResult(confirm(), Activity.RESULT_CANCELED, null);

		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void rotationKeepsWhatIsPlaying() throws Exception {
		start();
		row(1).performClick();
		Host.runStartedServices();

		// The playing row and the pause button survive the configuration change, and the service
		// itself is unchanged.
		rotate();

		assertEquals("Song two", text(R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Song two", service.getCurrentItem().title);
	}

	@Test
	public void trackInfoStillLoadingAtARotationShowsAfterIt() throws Exception {
		start();
		assertEquals("Song two", Host.trackInfoAfterARotationMidLookup(screens.get(0)));
	}

	// Rules and error paths

	@Test
	public void anUnreadableAssetShowsTitleAndDescriptionOnly() throws Exception {
		// "missing.wav" has no asset, so tags can't be read; the title comes from the playlist and
		// the artist field is hidden.
		savePlaylist(new String[] { "missing.wav" }, new String[] { "Lost song" }, null);
		start();

		pick(0, R.string.audio_context_menu_track_info);

		assertEquals("Lost song", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.artist_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgainEvenAfterARotation() throws Exception {
		String url = streamUrl("<html>no statistics here</html>");
		savePlaylist(new String[] { url }, new String[] { "Radio" }, new String[] { "stream" });
		start();
		// The first lookup fetches a page with no statistics; after dismissing and rotating, a
		// second lookup must reuse that outcome, so the hit count stays at 1.
		pick(0, R.string.audio_context_menu_track_info);
		assertEquals("Radio", dialogText(R.id.title_text));
		ShadowDialog.getLatestDialog().dismiss();
		rotate();

		pick(0, R.string.audio_context_menu_track_info);

		assertEquals("Radio", dialogText(R.id.title_text));
		assertNull(dialogText(R.id.shoutcast_text));
		assertEquals(1, statusPageHits.get());
	}

	@Test
	public void launchIntentAutoPlaysItsTrackWhenTheServiceIsPausedOnAnotherList() throws Exception {
		// Another screen's list is played and then paused in the service, so the launch below must
		// switch the service to this screen's list.
		Playlist other = new Playlist.PlaylistBuilder(PREFIX + "Audio542429", "Audio542429/playlist")
				.addTracks(new String[] { "Audio540741_track1.wav" }, new String[] { "Other song" }, null, null).build();
		service.setPlaylist(other);
		Host.app().startService(new Intent(service.getPlayAction(), null, Host.app(), AudioService.class));
		Host.app().startService(new Intent(service.getPauseAction(), null, Host.app(), AudioService.class));
		Host.runStartedServices();

		// AutoPlayTrack counts from zero: 2 is the third row, "Song three".
		start(new Intent(Host.app(), Audio540741.class).putExtra("AutoPlayTrack", 2));

		assertTrue(service.isPlaying());
		assertEquals("Song three", service.getCurrentItem().title);
		assertEquals("Song three", text(R.id.track_title));
	}

	@Test
	public void shuffledRowsShowTheNewOrder() throws Exception {
		start();
		Host.shuffledRowPlaysWhatItShows(screen, service);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowOnScreen() throws Exception {
		// Writes a long list to this screen's file so that the row passed below, 34, lies beyond
		// the first screenful.
		Host.saveLongPlaylist(PREFIX + "Audio540741", "Audio540741/playlist_982379_856181_540741", LIST_FILE, "Audio540741_track1.wav");
		start();
		Host.goToCurrentTrackShowsItsRow(screen, 34);
	}

	@Test
	public void launchIntentAutoPlaysItsTrack() throws Exception {
		start(new Intent(Host.app(), Audio540741.class).putExtra("AutoPlayTrack", 2));

		assertTrue(service.isPlaying());
		assertEquals("Song three", service.getCurrentItem().title);
	}
}
