/*
 * Robolectric tests that drive the Audio540775 screen through its toolbar menu, buttons, row menus
 * and dialogs, and also record the local broadcasts of its playlist manager. setUp registers a
 * 90000 ms duration for asset tracks 1 to 3, keyed as "asset@<offset>", and runs background tasks
 * inline. It then registers a receiver for the manager's four actions and binds AudioService and
 * AudioCacheService. open builds a controller and runs started services; restart destroys that
 * controller and opens a new one, so only the latest screen is alive. savePlaylistWith writes the
 * screen's playlist file before opening, either with a missing asset or with a stream whose status
 * page comes from a loopback server that counts requests.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audio540775Test {
	/**
	 * Action prefix of the manager's broadcasts; the receiver strips it, so the recorded list
	 * holds bare names such as PLAYLIST_SAVED.
	 */
	private static final String MANAGER = "com.lorvivex.freekidssongsoffline.Audio540775.PlaylistManager.broadcast.";
	/**
	 * Prefix of SetRingtoneService's extra keys, read in the ringtone tests.
	 */
	private static final String RINGTONE = "com.lorvivex.freekidssongsoffline.SetRingtoneService.";
	/**
	 * Rows expected whenever the screen expands its built-in list.
	 */
	private static final List<String> TITLES = Arrays.asList("Song one", "Song two", "Song three", "Song four");

	/**
	 * Broadcast names in the order received; tests clear it to look only at what later steps send.
	 */
	private final List<String> managerBroadcasts = new ArrayList<>();
	private final BroadcastReceiver managerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter admits only actions that start with MANAGER, so the substring always
			// removes exactly the prefix.
			managerBroadcasts.add(intent.getAction().substring(MANAGER.length()));
		}
	};
	private AudioService service;
	/**
	 * Only the latest controller is kept; restart destroys it before opening another.
	 */
	private ActivityController<Audio540775> controller;
	private HttpServer server;
	private final AtomicInteger statusPageRequests = new AtomicInteger();

	@Before
	public void setUp() throws IOException {
		// The player and the tag reader know an asset by where it lies in the app's package.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// 90000 ms is 90 s, which becomes the seek bar's maximum, and a 30000 ms seek shows
		// "0:30".
		for (int i = 1; i <= 3; i++) {
			ShadowMediaPlayer.addMediaInfo(asset("Audio540775_track" + i + ".wav"), new ShadowMediaPlayer.MediaInfo(90000, 0));
		}
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED" }) {
			filter.addAction(MANAGER + name);
		}
		// An intent matches only if all its categories are in the filter, so adding DEFAULT lets
		// broadcasts carrying that category through, while ones without categories still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registered before any screen opens, so the broadcasts from the very first start are
		// recorded.
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(managerReceiver, filter);
		service = Host.bind(AudioService.class);
		Host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Its receivers stay on the support library's broadcast manager, which outlives the test
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// The test's own receiver is removed too, so later tests don't add to this instance's
		// list.
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(managerReceiver);
		if (server != null) {
			server.stop(0);
		}
		Host.destroyBound();
	}

	/**
	 * Uses the descriptor, offset and length form; the transform in setUp turns it into
	 * "asset@<offset>", the same key the screen's player and tag reader use.
	 */
	private static DataSource asset(String name) throws IOException {
		AssetFileDescriptor file = Host.app().getAssets().openFd(name);
		return DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
	}

	private Audio540775 open(Intent intent) throws Exception {
		controller = Robolectric.buildActivity(Audio540775.class, intent).setup();
		Host.runStartedServices();
		return controller.get();
	}

	private Audio540775 open() throws Exception {
		return open(new Intent(Host.app(), Audio540775.class));
	}

	private Audio540775 restart() throws Exception {
		controller.pause().stop().destroy();
		return open();
	}

	/**
	 * The screen's menu lives in its Toolbar, so items are run through that menu, and services are
	 * then run so the command reaches AudioService.
	 */
	private static void pickFromMenu(Activity screen, int id) throws Exception {
		toolbar(screen).getMenu().performIdentifierAction(id, 0);
		Host.runStartedServices();
	}

	private static Toolbar toolbar(Activity screen) {
		return (Toolbar) screen.findViewById(R.id.toolbar);
	}

	/**
	 * Reads the toolbar item's check mark as it stands, without preparing the menu again.
	 */
	private static boolean checked(Activity screen, int id) {
		return toolbar(screen).getMenu().findItem(id).isChecked();
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Reads text even from hidden views, so visibility is asserted separately where a field should
	 * be hidden.
	 */
	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/**
	 * Consumes the next started service intent and requires it to be SetRingtoneService before the
	 * test reads its extras.
	 */
	private static Intent ringtoneRequest() {
		Intent set = shadowOf(Host.app()).getNextStartedService();
		assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
		return set;
	}

	/** A stream server whose status page (/7.html) has the given body. */
	private String startStreamServer(String statusPage) throws IOException {
		// Port 0 lets the system pick a free loopback port; only /7.html answers, and each hit is
		// counted.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusPageRequests.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
	}

	/** The screen's playlist file as its manager saves it, with the given asset or stream after the first asset. */
	private static void savePlaylistWith(String uri, String title, String description, String type) throws IOException {
		// Row 0 is always track 1 with its own description, so the row under test is index 1;
		// types "file" and "stream" mark an asset or a live stream.
		Playlist playlist = new Playlist.PlaylistBuilder(Audio540775.class.getName(), "Audio540775/playlist_982379_856181_540775")
				.addTracks(new String[] { "Audio540775_track1.wav", uri }, new String[] { "Song one", title },
						new String[] { "Placeholder song one (silence)", description }, new String[] { "file", type })
				.build();
		new Playlist.PlaylistFile(playlist).save(Host.app(), "Audio540775_playlist.json");
	}

	private void savePlaylistWithStream(String statusPage) throws IOException {
		savePlaylistWith(startStreamServer(statusPage), "Kids radio", "Songs all day", "stream");
	}

	@Test
	public void opensWithItsTitleAndTracksExpandedFirstThenLoaded() throws Exception {
		Audio540775 screen = open();
		assertEquals("Songs 5", toolbar(screen).getTitle().toString());
		assertEquals(TITLES, Host.rows(screen));
		// A first open finds no file (NOT_LOADED), expands the built-in rows and saves them, in
		// that order.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
		assertTrue(Host.app().getFileStreamPath("Audio540775_playlist.json").exists());

		// Cleared so the check below sees only the restart's broadcasts.
		managerBroadcasts.clear();
		screen = restart();
		assertEquals(TITLES, Host.rows(screen));
		// Saved when the screen stopped, loaded on the next start and saved with the service's place
		assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerBroadcasts);
	}

	@Test
	public void tappingARowPlaysItsTrack() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 1);
		assertTrue(service.isPlaying());
		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(screen, R.id.track_title));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void playAndPauseButtons() throws Exception {
		Audio540775 screen = open();
		Host.tap(screen, R.id.play);
		assertTrue(service.isPlaying());
		assertEquals("Song one", text(screen, R.id.track_title));
		assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

		Host.tap(screen, R.id.pause);
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
	}

	@Test
	public void nextAndPreviousButtons() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 0);
		Host.tap(screen, R.id.next);
		assertEquals("Song two", service.getCurrentItem().title);
		assertEquals("Song two", text(screen, R.id.track_title));

		Host.tap(screen, R.id.prev);
		assertEquals("Song one", service.getCurrentItem().title);
		assertEquals("Song one", text(screen, R.id.track_title));
	}

	@Test
	public void shuffleAndRepeatIndicatorsAreKeptAfterARestart() throws Exception {
		Audio540775 screen = open();
		Host.tap(screen, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		Host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		Host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());

		screen = restart();
		assertTrue(checked(screen, R.id.shuffle_mode_on));
		assertTrue(checked(screen, R.id.repeat_mode_all));
		Host.tapRow(screen, 0);
		// The modes are read from the service once a row of the restarted screen has played, which
		// shows the restored settings reach playback.
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
	}

	@Test
	public void shuffleAndRepeatFromTheMenuAreKeptAfterARestart() throws Exception {
		Audio540775 screen = open();
		pickFromMenu(screen, R.id.shuffle_mode_on);
		pickFromMenu(screen, R.id.repeat_mode_single);

		screen = restart();
		assertTrue(checked(screen, R.id.shuffle_mode_on));
		assertTrue(checked(screen, R.id.repeat_mode_single));
		// Repeat was single, and one tap in the cycle off → single → all moves it to all, which
		// proves single was restored.
		Host.tap(screen, R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theSeekBarMovesPlayback() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 0);
		SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
		// The bar's maximum is set to the track's 90000 ms duration.
		assertEquals(90000, bar.getMax());

		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
		Host.idle();
		assertEquals(30000, service.getPosition());
		assertEquals("0:30", text(screen, R.id.time_current));
	}

	@Test
	public void sharesWhatIsPlaying() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 2);
		pickFromMenu(screen, R.id.share);
		assertEquals("Listening to Song three", Host.sharedText(screen));
	}

	@Test
	public void sharesARow() throws Exception {
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 3, "Share");
		assertEquals("Listening to Song four", Host.sharedText(screen));
	}

	@Test
	public void refreshExpandsTheListAgain() throws Exception {
		Audio540775 screen = open();
		managerBroadcasts.clear();
		MenuItem refresh = toolbar(screen).getMenu().findItem(R.id.refresh);
		// Asking for the action view creates it, so its expanded state can be checked while the
		// refresh runs.
		refresh.getActionView();
		toolbar(screen).getMenu().performIdentifierAction(R.id.refresh, 0);
		// Right after the pick, before services run, the action view is expanded as a busy sign.
		assertTrue(refresh.isActionViewExpanded());

		Host.runStartedServices();
		// Running services completes the refresh: rows expanded and saved, then the action view
		// collapses again.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
		assertFalse(refresh.isActionViewExpanded());
		assertEquals(TITLES, Host.rows(screen));
	}

	@Test
	public void stopFromTheMenu() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 0);
		pickFromMenu(screen, R.id.stop);
		assertTrue(service.isStopped());
		assertEquals("0:00", text(screen, R.id.time_current));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		DataSource source = asset("Audio540775_track2.wav");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Kids");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 1, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Song two", text(dialog, R.id.title_text));
		assertEquals("The Kids", text(dialog, R.id.artist_text));
		assertEquals("2020", text(dialog, R.id.year_text));
		assertEquals("Placeholder song two (silence)", text(dialog, R.id.description_text));
		// No album was registered for this asset, so the album heading is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		// Fields as the dialog shows them: 12 current, 30 peak, 100 max, 20 unique, 128 kbps, then
		// the now-playing title.
		savePlaylistWithStream("<html><body>12,1,30,100,20,128,Wheels on the bus</body></html>");
		Audio540775 screen = open();
		assertEquals(Arrays.asList("Song one", "Kids radio"), Host.rows(screen));
		Host.pickFromRowMenu(screen, 1, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The row's title, a blank line, then the now-playing text from the status page.
		assertEquals("Kids radio\n\nWheels on the bus", text(dialog, R.id.title_text));
		assertEquals("Status: online\nListeners: 12 current, 20 unique\nPeak listeners: 30\nMax listeners: 100\nBitrate: 128 kbps",
				text(dialog, R.id.shoutcast_text));
		assertEquals("Songs all day", text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
		savePlaylistWithStream("<html>Not here</html>");
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 1, "Track info");
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("Kids radio", text(dialog, R.id.title_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		dialog.dismiss();

		Host.pickFromRowMenu(screen, 1, "Track info");
		assertEquals("Kids radio", text(ShadowDialog.getLatestDialog(), R.id.title_text));
		// The second track info reused the first lookup's outcome, so the page was requested only
		// once.
		assertEquals(1, statusPageRequests.get());
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTheRowsOwnText() throws Exception {
		// The asset named here doesn't exist, so the dialog falls back to the row's own title and
		// description and hides the tag fields.
		savePlaylistWith("Audio540775_gone.wav", "Lost song", "Not in the app", "file");
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 1, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Lost song", text(dialog, R.id.title_text));
		assertEquals("Not in the app", text(dialog, R.id.description_text));
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}

	@Test
	public void saysSoWhenThereIsNoTrackToGetInfoFor() throws Exception {
		Audio540775 screen = open();
		// Dialog 3 is shown directly with no row picked, so there is no track and the screen
		// answers with a toast.
		screen.showDialog(3);
		Host.idle();
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsTheRingtoneOnceTheUserAllowsWritingSettings() throws Exception {
		shadowOf((TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.allowWriteSettings(false);
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 0, "Set as ringtone");

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		// Started for a result, so receiveResult below sends the outcome back to the screen.
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		Host.allowWriteSettings(true);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		Intent set = ringtoneRequest();
		assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		// The request carries the row's item itself, whose URI is the asset name.
		assertEquals("Audio540775_track1.wav", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
	}

	@Test
	public void setsTheNotificationSoundOnceStorageMayBeWritten() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 1, "Set as notification sound");
		// Storage isn't granted, so the screen asks for it and starts nothing until the result
		// arrives.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
		assertNull(shadowOf(Host.app()).getNextStartedService());

		// The request code is taken from the screen's own request, so the result is routed to the
		// pending sound.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_GRANTED });
		Intent set = ringtoneRequest();
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		assertEquals("Song two", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
	}

	@Test
	public void setsTheAlarmSoundStraightAwayWhenAllowed() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 2, "Set as alarm sound");

		Intent set = ringtoneRequest();
		assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra(RINGTONE + "RINGTONE_TYPE", 0));
		assertEquals("Song three", ((AudioItem) set.getParcelableExtra(RINGTONE + "AUDIO_ITEM")).title);
	}

	@Test
	public void setsNoSoundWhenTheUserRefusesToAllowWritingSettings() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Host.allowWriteSettings(false);
		Audio540775 screen = open();
		Host.pickFromRowMenu(screen, 2, "Set as alarm sound");
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle();
		Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		shadowOf(screen).receiveResult(settings, Activity.RESULT_CANCELED, null);

		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void keepsWhatItShowsAcrossARotation() throws Exception {
		Audio540775 screen = open();
		Host.tapRow(screen, 1);
		Host.pickFromRowMenu(screen, 1, "Track info");

		// recreate rebuilds the activity; the playing row and the open track info dialog must both
		// come back.
		controller.recreate();
		Host.runStartedServices();
		screen = controller.get();
		assertEquals("Song two", text(screen, R.id.track_title));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Song two", text(dialog, R.id.title_text));
	}

	@Test
	public void trackInfoStillLoadingAtARotationShowsAfterIt() throws Exception {
		open();
		assertEquals("Song two", Host.trackInfoAfterARotationMidLookup(controller));
	}

	@Test
	public void playsTheTrackItsLaunchAsksFor() throws Exception {
		// AutoPlayTrack counts from zero, so 2 plays "Song three".
		open(new Intent(Host.app(), Audio540775.class).putExtra("AutoPlayTrack", 2));
		assertTrue(service.isPlaying());
		assertEquals("Song three", service.getCurrentItem().title);
	}

	@Test
	public void shuffledRowsShowTheNewOrder() throws Exception {
		Host.shuffledRowPlaysWhatItShows(open(), service);
	}

	@Test
	public void goToCurrentTrackBringsThePlayingRowOnScreen() throws Exception {
		// Writes a long list to this screen's file so that row 34 starts off screen.
		Host.saveLongPlaylist(Audio540775.class.getName(), "Audio540775/playlist_982379_856181_540775", "Audio540775_playlist.json", "Audio540775_track1.wav");
		Host.goToCurrentTrackShowsItsRow(open(), 34);
	}
}
