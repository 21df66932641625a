/*
 * Exercises the playlist managers through intents, the way the screens use them, and checks what
 * comes out: the local broadcasts, the status each manager stores and the playlist file it writes.
 * Helpers build each action string from the screen name, start the manager with startService and
 * then run the started services. The assertions that follow assume every load, expand or save has
 * finished by then. One receiver per test collects broadcasts in arrival order, and broadcasts()
 * flattens them into "NAME STATUS" strings so whole lists can be compared. Where a test needs it,
 * AudioService shows that the list a player holds is the very object the manager reports.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Drives the playlist managers as the screens do: intents in, local broadcasts and the stored
 * status out. Audio542429's manager carries the full set; each other manager runs its own expand,
 * save and load once.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PKG = "com.lorvivex.freekidssongsoffline.";
	private static final String EXTRA = PKG + "PlaylistManager.extra.";
	/**
	 * 24 × 60 × 60 × 1000 milliseconds, the maximum age every test's LOAD uses; the stale tests
	 * move the save time two days back, or one minute ahead.
	 */
	private static final long DAY = 86400000L;
	/**
	 * Last segments of every broadcast action a manager can send. listen() registers all five, so
	 * an unexpected broadcast shows up in the compared lists instead of going unseen.
	 */
	private static final String[] BROADCASTS = { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" };

	/**
	 * Appended in delivery order; tests compare the whole list, so both order and count matter.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@After
	public void unregister() {
		// Detaches this test's receiver so it does not keep collecting broadcasts sent after the
		// test ends.
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
	}

	/**
	 * Registers for one screen only, e.g.
	 * "com.lorvivex.freekidssongsoffline.Audio542429.PlaylistManager.broadcast.PLAYLIST_SAVED".
	 * Tests call it after any setup they don't want recorded, as loadOfFreshFileIsLoaded does
	 * after its expand and save.
	 */
	private void listen(String screen) {
		IntentFilter filter = new IntentFilter();
		for (String b : BROADCASTS) {
			filter.addAction(PKG + screen + ".PlaylistManager.broadcast." + b);
		}
		// A broadcast matches only when all of its categories are in the filter, so listing
		// CATEGORY_DEFAULT keeps broadcasts that carry it from being dropped.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
	}

	/** The broadcasts received, as "NAME STATUS-extra". */
	private List<String> broadcasts() {
		List<String> names = new ArrayList<>();
		for (Intent i : received) {
			// Keeps the text after the last dot. "...broadcast.PLAYLIST_NOT_LOADED" with STATUS
			// extra "NOT_FOUND" becomes "PLAYLIST_NOT_LOADED NOT_FOUND"; without the extra it is
			// just "PLAYLIST_NOT_LOADED".
			String name = i.getAction().substring(i.getAction().lastIndexOf('.') + 1);
			String status = i.getStringExtra(EXTRA + "STATUS");
			names.add(status == null ? name : name + " " + status);
		}
		return names;
	}

	private static Class<?> manager(String screen) throws ClassNotFoundException {
		// "Audio542429" gives Audio542429_PlaylistManager in the app package; an unknown screen
		// throws ClassNotFoundException and fails the test.
		return Class.forName(PKG + screen + "_PlaylistManager");
	}

	private static Intent intent(String screen, String action) throws ClassNotFoundException {
		// The explicit component makes startService reach only that screen's manager, with an
		// action such as "...Audio542429.PlaylistManager.action.LOAD".
		return new Intent(PKG + screen + ".PlaylistManager.action." + action, null, Host.app(), manager(screen));
	}

	private static String fileName(String screen) {
		return screen + "_playlist.json";
	}

	private static int array(String screen, String kind) {
		// Finds an array by name, e.g. Audio542429_track_files; getIdentifier returns 0 when no
		// such array exists.
		return Host.app().getResources().getIdentifier(screen + "_track_" + kind, "array", Host.app().getPackageName());
	}

	/** The list a screen hands its manager before EXPAND: no tracks yet. */
	private static Playlist screenList(String screen) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
		// "Audio" is five characters, so for "Audio542429" the suffix is "542429" and the name
		// becomes "Audio542429/playlist_982379_856181_542429".
		builder.name = screen + "/playlist_982379_856181_" + screen.substring(5);
		builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		// PLAYLIST_EXPANDED carries this id back; expandFromArraysThenSaveWritesTheTracksInOrder
		// checks it.
		builder.id = PKG + screen;
		return builder.build();
	}

	/** Sends LOAD as the screens do, with the given maximum age, and runs it. */
	private static void load(String screen, long maxAge) throws Exception {
		Intent load = intent(screen, "LOAD");
		load.putExtra(EXTRA + "FILENAME", fileName(screen));
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
		Host.app().startService(load);
		Host.runStartedServices();
	}

	private static Intent expandIntent(String screen) throws ClassNotFoundException {
		Intent expand = intent(screen, "EXPAND");
		expand.putExtra(EXTRA + "FILES_RES_ID", array(screen, "files"));
		expand.putExtra(EXTRA + "TITLES_RES_ID", array(screen, "titles"));
		expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(screen, "descriptions"));
		expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(screen, "types"));
		expand.putExtra(EXTRA + "FILENAME", fileName(screen));
		// Makes one EXPAND yield PLAYLIST_EXPANDED followed by PLAYLIST_SAVED, and write the file
		// that savedFile and load read.
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		return expand;
	}

	/** Hands the manager the screen's list and sends EXPAND with saving, as the screens do. */
	private static void expandAndSave(String screen, Consumer<Playlist> handOver) throws Exception {
		// The tests always hand the manager its trackless list before EXPAND is sent;
		// cancelDropsAQueuedExpansion does the same by hand.
		handOver.accept(screenList(screen));
		Host.app().startService(expandIntent(screen));
		Host.runStartedServices();
	}

	/**
	 * Runs expandAndSave while AudioService plays the list handed over; returns the list the
	 * service plays once its next command comes.
	 */
	private static Playlist expandWhilePlaying(String screen, Consumer<Playlist> handOver) throws Exception {
		AudioService service = Robolectric.buildService(AudioService.class).create().get();
		expandAndSave(screen, list -> {
			handOver.accept(list);
			// Gives the service the same object the manager got, so a later assertSame can show
			// the player ends up on the manager's expanded list.
			service.setPlaylist(list);
		});
		// Runs a START command after expansion; the playlist read afterwards is what callers
		// compare with the manager's current list.
		service.onStartCommand(new Intent(PKG + "audio.action.START"), 0, 1);
		return service.getPlaylist();
	}

	private static String[] uris(Playlist playlist) {
		// Built in playlist order, so assertArrayEquals against the resource array checks both
		// content and order.
		String[] uris = new String[playlist.size()];
		for (int i = 0; i < uris.length; i++) {
			uris[i] = playlist.getItemUri(i);
		}
		return uris;
	}

	private static String[] trackFiles(String screen) {
		return Host.app().getResources().getStringArray(array(screen, "files"));
	}

	private static Playlist savedFile(String screen) throws Exception {
		Playlist.PlaylistFile file = new Playlist.PlaylistFile();
		// Reads the saved file straight from disk, apart from the manager's in-memory list. A save
		// that only updated memory would fail the comparisons.
		file.load(Host.app(), fileName(screen));
		return file.toPlaylist(Host.app());
	}

	/** Moves the save time written in the file by the given amount. */
	private static void shiftSaveTime(String screen, long millis) throws Exception {
		// getFileStreamPath resolves names in the private directory that openFileOutput writes to,
		// so this reaches the file the manager saved.
		File file = Host.app().getFileStreamPath(fileName(screen));
		JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		// Only "timestamp" changes; the other fields are written back as parsed.
		json.put("timestamp", json.getLong("timestamp") + millis);
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(json.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	// Audio542429: the full set

	@Test
	public void loadOfMissingFileIsNotLoaded() throws Exception {
		listen("Audio542429");
		load("Audio542429", DAY);

		// Nothing was saved beforehand, so LOAD must report NOT_FOUND, both as the broadcast's
		// status and as the stored status.
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"), broadcasts());
		assertEquals(PlaylistStatus.NOT_FOUND, Audio542429_PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void expandFromArraysThenSaveWritesTheTracksInOrder() throws Exception {
		listen("Audio542429");
		Playlist played = expandWhilePlaying("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);

		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts());
		// The first broadcast, PLAYLIST_EXPANDED, must name the list by the id screenList gave it,
		// PKG + screen.
		assertEquals(PKG + "Audio542429", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(fileName("Audio542429"), received.get(1).getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio542429_PlaylistManager.readStatus(Host.app()));
		Playlist expanded = Audio542429_PlaylistManager.getCurrentPlaylist();
		assertArrayEquals(trackFiles("Audio542429"), uris(expanded));
		assertEquals("Song two", expanded.getItem(1).title);
		// The list the service plays afterwards must be the manager's own object, not an equal
		// copy.
		assertSame(expanded, played);
		Playlist saved = savedFile("Audio542429");
		assertTrue(saved.hasSameOrder(expanded));
		assertTrue(saved.matches(expanded));
	}

	@Test
	public void loadOfFreshFileIsLoaded() throws Exception {
		expandAndSave("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);
		Playlist expanded = Audio542429_PlaylistManager.getCurrentPlaylist();
		// Clears the manager's list, so the check below shows LOAD rebuilt it from the file rather
		// than keeping the expanded one.
		Audio542429_PlaylistManager.setCurrentPlaylist(null);
		listen("Audio542429");
		load("Audio542429", DAY);

		assertEquals(Arrays.asList("PLAYLIST_LOADED"), broadcasts());
		assertEquals(expanded.id, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio542429_PlaylistManager.readStatus(Host.app()));
		assertTrue(Audio542429_PlaylistManager.getCurrentPlaylist().matches(expanded));
	}

	@Test
	public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
		expandAndSave("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);
		// Backdates the save by two days; against a one-day maximum age the file is too old.
		shiftSaveTime("Audio542429", -2 * DAY);
		listen("Audio542429");
		load("Audio542429", DAY);

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), broadcasts());
		assertEquals(PlaylistStatus.STALE, Audio542429_PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void fileSavedInTheFutureIsStaleButAnyAgeLoadsWithoutAgeCheck() throws Exception {
		expandAndSave("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);
		// A save time one minute ahead of now counts as stale under the age check. The second
		// LOAD, from createLoadIntent, sets no maximum age and loads the same file.
		shiftSaveTime("Audio542429", 60000L);
		listen("Audio542429");
		load("Audio542429", DAY);
		Host.app().startService(Audio542429_PlaylistManager.createLoadIntent(Host.app(), fileName("Audio542429")));
		Host.runStartedServices();

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_LOADED"), broadcasts());
	}

	@Test
	public void loadOfFileThatIsNoPlaylistIsAnError() throws Exception {
		try (FileOutputStream out = Host.app().openFileOutput(fileName("Audio542429"), Context.MODE_PRIVATE)) {
			// This JSON is cut off before its closing brace and cannot be parsed, so LOAD must
			// report ERROR_LOADING rather than NOT_FOUND.
			out.write("{\"timestamp\": 1".getBytes(StandardCharsets.UTF_8));
		}
		listen("Audio542429");
		load("Audio542429", DAY);

		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), broadcasts());
	}

	@Test
	public void cancelDropsAQueuedLoad() throws Exception {
		expandAndSave("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);
		listen("Audio542429");
		Intent load = intent("Audio542429", "LOAD");
		load.putExtra(EXTRA + "FILENAME", fileName("Audio542429"));
		Audio542429_PlaylistManager manager = Robolectric.buildService(Audio542429_PlaylistManager.class).create().get();
		// CANCEL goes through onStartCommand first and the LOAD is then handled directly. The
		// queued work runs with the cancel already seen and must end in an ERROR broadcast instead
		// of a load.
		manager.onStartCommand(intent("Audio542429", "CANCEL"), 0, 1);
		manager.onHandleIntent(load);
		Host.idle();

		assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), broadcasts());
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio542429_PlaylistManager.readStatus(Host.app()));
	}

	@Test
	public void cancelDropsAQueuedExpansion() throws Exception {
		Audio542429_PlaylistManager.setCurrentPlaylist(screenList("Audio542429"));
		listen("Audio542429");
		Audio542429_PlaylistManager manager = Robolectric.buildService(Audio542429_PlaylistManager.class).create().get();
		manager.onStartCommand(intent("Audio542429", "CANCEL"), 0, 1);
		manager.onHandleIntent(expandIntent("Audio542429"));
		Host.idle();

		assertEquals("ERROR CANCELLED_EXPANDING", broadcasts().get(0));
		assertFalse(broadcasts().contains("PLAYLIST_EXPANDED"));
		// No file appears, so the dropped expansion also skipped the save that
		// SAVE_AFTER_EXPANDING asked for.
		assertFalse(Host.app().getFileStreamPath(fileName("Audio542429")).exists());
	}

	@Test
	public void statusQueriesFollowExpandSaveAndLoad() throws Exception {
		List<String> seen = new ArrayList<>();
		// The preferences file holding this manager's status, observed so that every write can be
		// seen.
		SharedPreferences prefs = Host.app().getSharedPreferences(PKG + "Audio542429.PlaylistManager", Context.MODE_PRIVATE);
		ContextWrapper screen = Host.app();
		// On each change, records the status followed by isLoadingOrExpanding, isExpanding and
		// isSavingOrExpanding, in that order.
		SharedPreferences.OnSharedPreferenceChangeListener queries = (p, key) -> seen.add(
				Audio542429_PlaylistManager.readStatus(screen)
				+ " " + Audio542429_PlaylistManager.isLoadingOrExpanding(screen)
				+ " " + Audio542429_PlaylistManager.isExpanding(screen)
				+ " " + Audio542429_PlaylistManager.isSavingOrExpanding(screen));
		prefs.registerOnSharedPreferenceChangeListener(queries);
		expandAndSave("Audio542429", Audio542429_PlaylistManager::setCurrentPlaylist);
		load("Audio542429", DAY);
		prefs.unregisterOnSharedPreferenceChangeListener(queries);

		// Exactly six entries, one per status write. EXPANDING sets all three flags, SAVING only
		// the saving one and LOADING only the loading one, while the finished states clear them
		// all.
		assertEquals(Arrays.asList(
				"EXPANDING true true true",
				"EXPANDED false false false",
				"SAVING false false true",
				"SAVED false false false",
				"LOADING true false false",
				"FRESH false false false"), seen);
	}

	// Each other manager: its own expand, save and load

	private void expandSaveAndLoad(String screen, Consumer<Playlist> handOver, Supplier<Playlist> current,
			Function<ContextWrapper, PlaylistStatus> status) throws Exception {
		// The managers below name their accessors differently (getStatus or readStatus,
		// setLastPlaylist, setSharedPlaylist), so each test passes its own as method references.
		listen(screen);
		Playlist played = expandWhilePlaying(screen, handOver);
		Playlist expanded = current.get();
		assertSame(expanded, played);
		// Clears the in-memory list, so the LOAD below must rebuild it from the saved file.
		handOver.accept(null);
		load(screen, DAY);

		// listen came before the expansion, so one run must yield exactly these three broadcasts
		// in this order.
		assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts());
		assertEquals(PlaylistStatus.FRESH, status.apply(Host.app()));
		assertArrayEquals(trackFiles(screen), uris(current.get()));
		assertTrue(current.get().matches(expanded));
	}

	@Test
	public void audio540731ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540731", Audio540731_PlaylistManager::setCurrentPlaylist,
				Audio540731_PlaylistManager::getCurrentPlaylist, Audio540731_PlaylistManager::getStatus);
	}

	@Test
	public void audio540733ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540733", Audio540733_PlaylistManager::setCurrentPlaylist,
				Audio540733_PlaylistManager::getCurrentPlaylist, Audio540733_PlaylistManager::readStatus);
	}

	@Test
	public void audio540737ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540737", Audio540737_PlaylistManager::setCurrentPlaylist,
				Audio540737_PlaylistManager::getCurrentPlaylist, Audio540737_PlaylistManager::getStatus);
	}

	@Test
	public void audio540741ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540741", Audio540741_PlaylistManager::setCurrentPlaylist,
				Audio540741_PlaylistManager::getCurrentPlaylist, Audio540741_PlaylistManager::readStatus);
	}

	@Test
	public void audio540775ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540775", Audio540775_PlaylistManager::setLastPlaylist,
				Audio540775_PlaylistManager::getLastPlaylist, Audio540775_PlaylistManager::getStatus);
	}

	@Test
	public void audio540779ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540779", Audio540779_PlaylistManager::setSharedPlaylist,
				Audio540779_PlaylistManager::getSharedPlaylist, Audio540779_PlaylistManager::getStatus);
	}

	@Test
	public void audio540789ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio540789", Audio540789_PlaylistManager::setCurrentPlaylist,
				Audio540789_PlaylistManager::getCurrentPlaylist, Audio540789_PlaylistManager::getStatus);
	}

	@Test
	public void audio542415ExpandsSavesAndLoads() throws Exception {
		expandSaveAndLoad("Audio542415", Audio542415_PlaylistManager::setCurrentPlaylist,
				Audio542415_PlaylistManager::getCurrentPlaylist, Audio542415_PlaylistManager::readStatus);
	}
}
