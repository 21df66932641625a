/*
 * Runs the row context menu's cache entries against a local HTTP server with three endpoints: one
 * that always serves the song, one that fails its first request, and one that stops halfway until
 * the test releases it. setUp binds real AudioService and AudioCacheService instances through
 * Host. It also registers 10000 ms media both for each url and for its cache path, so a song plays
 * whether streamed or from disk. Each test opens a screen, picks menu entries and runs the
 * services they start. It then checks the cache's records, the files on disk and the player. Other
 * screens are checked by writing their old cache file before start and coming back to them
 * afterwards.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The offline-cache entries of a row's context menu, run on Audio542429 with web tracks of a
 * server the test starts; and on each other complete screen, the join of its cache connection and
 * the check of its downloads against their files.
 */
// A phone tall enough to show every row under the controls
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner.class)
public class CacheActionsTest {
	/**
	 * The bytes every endpoint serves; downloaded files are compared to them.
	 */
	private static final byte[] SONG = "ID3 pretend mp3 bytes".getBytes();

	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	/**
	 * Counts /flaky.mp3 requests, so only the first one gets 404.
	 */
	private final AtomicInteger flakyRequests = new AtomicInteger();
	/**
	 * Counted down once /slow.mp3 has flushed its first half, telling the test the download is
	 * mid-transfer.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	/**
	 * Holds /slow.mp3 back before its second half; tearDown releases it so a waiting handler can
	 * finish.
	 */
	private final CountDownLatch releaseRest = new CountDownLatch(1);
	private HttpServer server;
	private String song;
	private String flaky;
	private String slow;
	private AudioService audio;
	private AudioCacheService cache;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, read back below to build the urls.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, 200, SONG));
		// Fails once, then serves the song
		server.createContext("/flaky.mp3", exchange -> reply(exchange, flakyRequests.getAndIncrement() == 0 ? 404 : 200, SONG));
		// Sends half the song, then waits for the test
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is twice what is sent first, so the client keeps reading until
			// the second half arrives.
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			OutputStream body = exchange.getResponseBody();
			body.write(SONG);
			body.flush();
			firstChunkSent.countDown();
			try {
				// Waits at most 10 s, so the handler still ends if the test never releases it.
				releaseRest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(SONG);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		song = base + "/song.mp3";
		flaky = base + "/flaky.mp3";
		slow = base + "/slow.mp3";
		// AsyncTasks run at once on the calling thread, so their results are in place when a pick
		// returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		audio = Host.bind(AudioService.class);
		cache = Host.bind(AudioCacheService.class);
		for (String url : new String[] { song, flaky, slow }) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(10000, 0));
			// The same media under each url's cache path lets a downloaded song play from disk as
			// well as stream.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new AudioCacheMap(null).buildPath(url)),
					new ShadowMediaPlayer.MediaInfo(10000, 0));
		}
	}

	@After
	public void tearDown() {
		// Released first, so a /slow.mp3 handler still waiting can complete before the server
		// stops.
		releaseRest.countDown();
		for (ActivityController<? extends Activity> screen : screens) {
			screen.pause().stop().destroy();
		}
		server.stop(0);
		Host.destroyBound();
		// Clearing the registered cache map keeps this test's records out of the next one.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		// The length goes out with the headers before the body is written.
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private <T extends Activity> ActivityController<T> start(Class<T> cls) throws Exception {
		// setup takes the screen through create, start and resume; the services it started run
		// afterwards.
		ActivityController<T> controller = Robolectric.buildActivity(cls).setup();
		screens.add(controller);
		Host.runStartedServices();
		return controller;
	}

	/** Audio542429 on the test's own list of three web songs, saved as its playlist file. */
	private Audio542429 open() throws Exception {
		Playlist playlist = new Playlist.PlaylistBuilder(Audio542429.class.getName(), "Audio542429/playlist_982379_856181_542429")
				.addTracks(new String[] { song, flaky, slow }, new String[] { "Song", "Flaky song", "Slow song" }, null, null)
				.build();
		new Playlist.PlaylistFile(playlist).save(Host.app(), "Audio542429_playlist.json");
		return start(Audio542429.class).get();
	}

	private static void pick(Activity screen, int row, String entry) throws Exception {
		Host.pickFromRowMenu(screen, row, entry);
		Host.runStartedServices();
	}

	/** Writes a screen's own cache file, as an earlier version left it: url -> downloaded file. */
	private static void oldCacheFile(String screen, String... urlsAndPaths) throws IOException {
		AudioCacheMap old = new AudioCacheMap(null);
		// Takes urls and paths in pairs; an odd count would index past the end on the last url.
		for (int i = 0; i < urlsAndPaths.length; i += 2) {
			old.setPath(urlsAndPaths[i], urlsAndPaths[i + 1]);
			old.setDownloaded(urlsAndPaths[i], true);
			old.setStatus(urlsAndPaths[i], CacheItem.CacheState.DOWNLOADED);
		}
		// Named after the screen, e.g. Audio540737_cache.dat, in the app's files directory.
		old.write(Host.app().getFileStreamPath(screen + "_cache.dat"));
	}

	@Test
	public void downloadAndPlayCachesTheSongThenPlaysIt() throws Exception {
		Audio542429 screen = open();

		pick(screen, 0, "Download and play");

		// The cached file holds exactly the served bytes, and the player uses it rather than the
		// stream.
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(song)).toPath()));
		assertTrue(cache.isCached(song));
		assertTrue(audio.isPlaying());
		assertEquals("Song", audio.getCurrentItem().title);
		assertFalse(audio.isStreaming());
	}

	@Test
	public void cancelStopsTheRunningDownload() throws Exception {
		Audio542429 screen = open();
		// Not run through Host, so the download request stays queued for the test to take.
		Host.pickFromRowMenu(screen, 2, "Download and play");
		// The downloader works on its own thread, as on a device
		Intent request = shadowOf(Host.app()).getNextStartedService();
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		// Waits until the server has sent half, so the cancel lands mid-transfer.
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

		Host.pickFromRowMenu(screen, 2, "Cancel download");
		// The cancel request goes to the same downloader instance, with the next start id.
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		releaseRest.countDown();
		// Polls for up to 10 s, idling the main looper so work posted there runs, until the record
		// shows CANCELLED.
		long deadline = System.currentTimeMillis() + 10000;
		while (cache.getItem(slow).state != CacheItem.CacheState.CANCELLED && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			Host.idle();
		}
		downloader.onDestroy();

		assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(slow).state);
		// The part already written is gone and nothing started playing.
		assertFalse(new File(cache.getFilePath(slow)).exists());
		assertFalse(audio.isPlaying());
	}

	@Test
	public void retryDownloadsASongWhoseDownloadFailed() throws Exception {
		Audio542429 screen = open();
		pick(screen, 1, "Download and play");
		// The first request got 404, so the download ended in ERROR.
		assertEquals(CacheItem.CacheState.ERROR, cache.getItem(flaky).state);

		pick(screen, 1, "Retry download");

		// The second request gets 200, so the file is stored and its bytes match the song.
		assertTrue(cache.isCached(flaky));
		assertArrayEquals(SONG, Files.readAllBytes(new File(cache.getFilePath(flaky)).toPath()));
		// Only "Download and play" plays once the file is in
		assertFalse(audio.isPlaying());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		Audio542429 screen = open();
		pick(screen, 0, "Download and play");
		File file = new File(cache.getFilePath(song));
		assertTrue(file.exists());

		pick(screen, 0, "Delete download");

		assertFalse(file.exists());
		assertFalse(cache.isCached(song));
	}

	@Test
	public void playPauseResumeAndStopTheRowsSong() throws Exception {
		Audio542429 screen = open();

		pick(screen, 0, "Play");
		assertTrue(audio.isPlaying());
		assertEquals("Song", audio.getCurrentItem().title);
		assertTrue(audio.isStreaming());

		pick(screen, 0, "Pause");
		assertTrue(audio.isPaused());

		pick(screen, 0, "Resume");
		assertTrue(audio.isPlaying());

		pick(screen, 0, "Stop");
		assertTrue(audio.isStopped());
	}

	@Test
	public void resetPositionTakesThePlayingSongBackToItsStart() throws Exception {
		Audio542429 screen = open();
		pick(screen, 0, "Play");
		// 2000 ms of looper time moves the streaming player to at least 2000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
		assertTrue(audio.getPosition() >= 2000);

		pick(screen, 0, "Reset position");

		// Back near the start, and still playing.
		assertTrue(audio.getPosition() < 500);
		assertTrue(audio.isPlaying());
	}

	@Test
	public void cacheRecordsFollowTheFilesOnDisk() throws Exception {
		// Only the song's file is written; flaky's recorded path has no file behind it.
		File kept = new File(new AudioCacheMap(null).buildPath(song));
		kept.getParentFile().mkdirs();
		Files.write(kept.toPath(), SONG);
		oldCacheFile("Audio542429", song, kept.getPath(), flaky, new AudioCacheMap(null).buildPath(flaky));
		open();
		// At open the records are taken as written, so flaky counts as cached despite its missing
		// file.
		assertTrue(cache.isCached(flaky));

		// Back to the screen: the records are checked against the files
		comeBack();

		// After the check, the song with its file stays cached and flaky is dropped.
		assertTrue(cache.isCached(song));
		assertFalse(cache.isCached(flaky));
	}

	/** The screen binds the cache service, which takes in the screen's own old cache file. */
	private void bindsTheCacheAndMergesItsFile(Class<? extends Activity> screen) throws Exception {
		File old = Host.app().getFileStreamPath(screen.getSimpleName() + "_cache.dat");
		// No file lies at this path; the record is expected to be taken in as written.
		oldCacheFile(screen.getSimpleName(), song, "/offline/song.mp3");

		start(screen);

		assertTrue(cache.isCached(song));
		assertEquals("/offline/song.mp3", cache.getFilePath(song));
		// Once merged, the screen's old file is removed.
		assertFalse(old.exists());
	}

	/** Comes back to the first screen the test opened, as after leaving it for another app. */
	private void comeBack() throws Exception {
		screens.get(0).pause().stop().restart().resume();
		Host.runStartedServices();
	}

	private static NetworkInfo mobileData() {
		// A connected mobile network that reports itself available, not Wi-Fi.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true,
				NetworkInfo.State.CONNECTED);
	}

	/**
	 * Off Wi-Fi (network null: offline), the screen's web song, downloaded earlier with its file in
	 * place, stays downloaded.
	 */
	private void downloadStaysOffWifi(Class<? extends Activity> screen, NetworkInfo network) throws Exception {
		// A url per screen, so each screen's record is its own.
		String url = "https://example.com/songs/" + screen.getSimpleName() + "/song4.mp3";
		File file = new File(new AudioCacheMap(null).buildPath(url));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), SONG);
		oldCacheFile(screen.getSimpleName(), url, file.getPath());
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null network leaves the app with no active connection.
		shadowOf(manager).setActiveNetworkInfo(network);
		Activity shown = start(screen).get();

		comeBack();

		// The fourth row's menu offers Delete download and no Download and play, so the record
		// survived the check while off Wi-Fi.
		List<String> menu = Host.rowMenu(shown, 3);
		assertTrue(menu.contains("Delete download"));
		assertFalse(menu.contains("Download and play"));
	}

	@Test
	public void audio540737KeepsADownloadOnMobileData() throws Exception {
		downloadStaysOffWifi(Audio540737.class, mobileData());
	}

	@Test
	public void audio540741KeepsADownloadOnMobileData() throws Exception {
		downloadStaysOffWifi(Audio540741.class, mobileData());
	}

	@Test
	public void audio540775KeepsADownloadOnMobileData() throws Exception {
		downloadStaysOffWifi(Audio540775.class, mobileData());
	}

	@Test
	public void audio542429KeepsADownloadOffline() throws Exception {
		downloadStaysOffWifi(Audio542429.class, null);
	}

	@Test
	public void audio540775OffersAgainASongWhoseFileIsGone() throws Exception {
		String url = "https://example.com/songs/Audio540775/song4.mp3";
		// The recorded path has no file behind it.
		oldCacheFile("Audio540775", url, new AudioCacheMap(null).buildPath(url));
		Activity screen = start(Audio540775.class).get();

		comeBack();

		List<String> menu = Host.rowMenu(screen, 3);
		// After coming back the record is dropped, so the row offers the download again.
		assertTrue(menu.contains("Download and play"));
		assertFalse(menu.contains("Delete download"));
	}

	@Test
	public void audio540737BindsTheCacheAndMergesItsFile() throws Exception {
		bindsTheCacheAndMergesItsFile(Audio540737.class);
	}

	@Test
	public void audio540741BindsTheCacheAndMergesItsFile() throws Exception {
		bindsTheCacheAndMergesItsFile(Audio540741.class);
	}

	@Test
	public void audio540775BindsTheCacheAndMergesItsFile() throws Exception {
		bindsTheCacheAndMergesItsFile(Audio540775.class);
	}

	@Test
	public void audio540779BindsTheCacheAndMergesItsFile() throws Exception {
		bindsTheCacheAndMergesItsFile(Audio540779.class);
	}
}
