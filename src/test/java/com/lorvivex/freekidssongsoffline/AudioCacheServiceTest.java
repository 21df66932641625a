/*
 * Exercises AudioCacheService against a local HTTP server whose four paths return an audio file,
 * an HTML page, a 404 and a response that stalls halfway. Commands reach the service either as
 * intents to onStartCommand or as direct calls such as requestDownload and switchCache, and
 * Host.runStartedServices then runs whatever work those start. Results are checked through item
 * state, files on disk and the local broadcasts the receiver collects into received. The two
 * latches let the cancel test hold the slow response open while it cancels. tearDown clears the
 * names used here from the static map registry so no test sees another's maps.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	private static final String P = "com.lorvivex.freekidssongsoffline.";
	/**
	 * Extra keys share this prefix, for example FROM_URI, FILE, STATUS and FILENAME.
	 */
	private static final String X = P + "extra.";
	/**
	 * Served by /song.mp3 and compared byte for byte with the cached file.
	 */
	private static final byte[] SONG = "ID3 pretend mp3 bytes".getBytes();

	private HttpServer server;
	private String base;
	/**
	 * firstChunkSent opens once half of /slow.mp3 is written; releaseRest holds the server thread
	 * until the test lets the rest go.
	 */
	private final CountDownLatch firstChunkSent = new CountDownLatch(1);
	private final CountDownLatch releaseRest = new CountDownLatch(1);
	private AudioCacheService service;
	/**
	 * Every broadcast of the registered actions, in arrival order; the helpers search it by action
	 * or by url.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> reply(exchange, 200, "audio/mpeg", SONG));
		server.createContext("/page.mp3", exchange -> reply(exchange, 200, "text/html; charset=utf-8", "<html/>".getBytes()));
		server.createContext("/missing.mp3", exchange -> reply(exchange, 404, "text/plain", "no".getBytes()));
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// The declared length is twice SONG, so the client keeps reading after the first copy
			// until the handler writes the second.
			exchange.sendResponseHeaders(200, 2 * SONG.length);
			OutputStream body = exchange.getResponseBody();
			body.write(SONG);
			body.flush();
			firstChunkSent.countDown();
			try {
				// Waits at most 10 s, so a test that never releases it does not leave the handler
				// stuck.
				releaseRest.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			body.write(SONG);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();

		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] { "STATUS_CHANGE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED" }) {
			filter.addAction(P + "AudioCache.broadcast." + name);
		}
		// A filter rejects an intent that carries any category the filter lacks, so the default
		// category is added for broadcasts that carry it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
		service = Host.bind(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Lets a held slow response finish before the server is stopped.
		releaseRest.countDown();
		service.onDestroy();
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
		// registerCacheMap is static, so maps registered by name outlive the service object; each
		// name these tests use is cleared.
		for (String name : new String[] { "audio_cache.dat", "Audio542429_cache.dat", "other_cache.dat" }) {
			AudioCacheService.registerCacheMap(name, null);
		}
		server.stop(0);
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws java.io.IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private static Intent command(String action, String url) {
		Intent intent = new Intent(P + "AudioCache.action." + action, null, Host.app(), AudioCacheService.class);
		intent.putExtra(X + "FROM_URI", url);
		return intent;
	}

	/**
	 * Returns the last matching broadcast, or null when none arrived.
	 */
	private Intent receivedOne(String action) {
		Intent found = null;
		for (Intent intent : received) {
			if ((P + "AudioCache.broadcast." + action).equals(intent.getAction())) found = intent;
		}
		return found;
	}

	/** The url's STATUS_CHANGE states, repeats of one state taken once. */
	private List<String> statuses(String url) {
		List<String> states = new ArrayList<>();
		for (Intent intent : received) {
			String state = intent.getStringExtra(X + "STATUS");
			// Only broadcasts whose FILE is this url and that carry a STATUS count, so a run such
			// as QUEUED, QUEUED, DOWNLOADING gives QUEUED, DOWNLOADING.
			if (url.equals(intent.getStringExtra(X + "FILE")) && state != null
					&& (states.isEmpty() || !states.get(states.size() - 1).equals(state))) {
				states.add(state);
			}
		}
		return states;
	}

	/** Downloads the url through the service as a screen's "cache" item does. */
	private CacheItem downloaded(String url) throws Exception {
		// requestDownload returns true when the download is accepted; the work it starts runs
		// before the item is read.
		assertTrue(service.requestDownload(url));
		Host.runStartedServices();
		return service.getItem(url);
	}

	@Test
	public void downloadIntentCachesTheTrackAndFiresTheAutoplayIntent() throws Exception {
		String url = base + "/song.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), 0);
		Intent download = command("DOWNLOAD", url);
		download.putExtra(X + "AUTOPLAY", true);
		download.putExtra(X + "AUTOPLAY_INTENT", autoplay);

		// startId 1; the download it queues runs on the next line.
		service.onStartCommand(download, 0, 1);
		Host.runStartedServices();

		assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
		CacheItem item = service.getItem(url);
		assertTrue(item.downloaded);
		assertArrayEquals(SONG, Files.readAllBytes(new File(item.fileName).toPath()));
		Intent done = receivedOne("DOWNLOADED");
		assertEquals(url, done.getStringExtra(X + "FROM_URI"));
		assertEquals(item.fileName, done.getStringExtra(X + "TO_PATH"));
		// The autoplay PendingIntent goes out as the first broadcast once the file is downloaded.
		assertEquals("test.AUTOPLAY", shadowOf(Host.app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void htmlPageIsRefusedAsAudio() throws Exception {
		String url = base + "/page.mp3";
		CacheItem item = downloaded(url);

		// A text/html reply marks the item ERROR, leaves no file, and its type shows in the ERROR
		// broadcast's FILE extra.
		assertEquals(CacheItem.CacheState.ERROR, item.state);
		assertFalse(item.downloaded);
		assertFalse(new File(item.fileName).exists());
		assertTrue(receivedOne("ERROR").getStringExtra(X + "FILE").contains("text/html"));
	}

	@Test
	public void httpErrorEndsInError() throws Exception {
		String url = base + "/missing.mp3";
		CacheItem item = downloaded(url);

		assertEquals(CacheItem.CacheState.ERROR, item.state);
		assertFalse(new File(item.fileName).exists());
		// The 404 status code shows in the error text.
		assertTrue(receivedOne("ERROR").getStringExtra(X + "FILE").contains("404"));
	}

	@Test
	public void noDownloadWhileOffline() throws Exception {
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network the request is refused and no download service is started.
		shadowOf(manager).setActiveNetworkInfo(null);

		assertFalse(service.requestDownload(base + "/song.mp3"));
		assertNull(shadowOf(Host.app()).getNextStartedService());
	}

	@Test
	public void downloadAfterOneAskedForOfflineIsSaved() throws Exception {
		String url = base + "/song.mp3";
		// The switch to audio_cache.dat runs first, so the later save writes that file.
		service.switchCache("audio_cache.dat");
		Host.runStartedServices();
		ConnectivityManager manager = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = manager.getActiveNetworkInfo();
		// A request refused while offline does not stop the same url from downloading and being
		// saved once the network is back.
		shadowOf(manager).setActiveNetworkInfo(null);
		assertFalse(service.requestDownload(url));
		shadowOf(manager).setActiveNetworkInfo(online);

		downloaded(url);

		assertEquals("audio_cache.dat", receivedOne("SAVED").getStringExtra(X + "FILENAME"));
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.read(Host.app().getFileStreamPath("audio_cache.dat"));
		assertTrue(saved.isCached(url));
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String url = base + "/slow.mp3";
		service.requestDownload(url);
		Intent request = shadowOf(Host.app()).getNextStartedService();
		// The downloader is built and started by hand; its transfer runs on its own thread while
		// the test waits for the first half of the body.
		FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
		downloader.onStartCommand(request, 0, 1);
		assertTrue(firstChunkSent.await(10, TimeUnit.SECONDS));

		// cancelDownload starts another intent, which goes to the same downloader as startId 2
		// while the transfer still waits on releaseRest.
		service.cancelDownload(url);
		downloader.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
		releaseRest.countDown();
		// The result comes from the download thread, so the loop idles the main looper every 20 ms
		// until the item is CANCELLED or 10 s pass.
		long deadline = System.currentTimeMillis() + 10000;
		while (service.getItem(url).state != CacheItem.CacheState.CANCELLED && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			Host.idle();
		}
		downloader.onDestroy();

		CacheItem item = service.getItem(url);
		assertEquals(CacheItem.CacheState.CANCELLED, item.state);
		assertFalse(item.downloaded);
		assertFalse(new File(item.fileName).exists());
		// Neither the final file nor its .part file is left.
		assertFalse(new File(item.fileName + ".part").exists());
	}

	@Test
	public void deleteIntentRemovesTheCachedFile() throws Exception {
		String url = base + "/song.mp3";
		String path = downloaded(url).fileName;

		// The DELETE intent removes the file and the entry, and its broadcast carries the removed
		// path in TO_PATH.
		service.onStartCommand(command("DELETE", url), 0, 2);
		Host.idle();

		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(path, receivedOne("DELETED").getStringExtra(X + "TO_PATH"));
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		String url = base + "/song.mp3";
		service.switchCache("audio_cache.dat");
		Host.runStartedServices();
		CacheItem before = downloaded(url);
		// SAVE_CACHE names the file to write in FILENAME; no url is given.
		Intent save = command("SAVE_CACHE", null);
		save.putExtra(X + "FILENAME", "audio_cache.dat");
		service.onStartCommand(save, 0, 2);
		Host.runStartedServices();
		assertEquals("audio_cache.dat", receivedOne("SAVED").getStringExtra(X + "FILENAME"));

		// A new process: the service and its registry of maps are gone.
		service.onDestroy();
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		service = Host.bind(AudioCacheService.class);
		Intent load = command("LOAD_CACHE", null);
		load.putExtra(X + "FILENAME", "audio_cache.dat");
		// LOAD_CACHE reads the file back, and switching to that name afterwards makes it the
		// current map, so getItem finds the entry with the same file path.
		service.onStartCommand(load, 0, 1);
		Host.runStartedServices();
		service.switchCache("audio_cache.dat");

		CacheItem after = service.getItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, after.state);
		assertTrue(after.downloaded);
		assertEquals(before.fileName, after.fileName);
	}

	@Test
	public void screenBindingSwitchesCacheAndMergesItsOldFile() throws Exception {
		// old.mp3 is never served; the entry exists only in the file written below.
		String url = base + "/old.mp3";
		AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(url, "/offline/old.mp3");
		old.setDownloaded(url, true);
		File oldFile = Host.app().getFileStreamPath("Audio542429_cache.dat");
		old.write(oldFile);

		// Binds as a screen does, switching to the shared cache and merging the screen's old file
		// into it.
		Host.app().bindService(new Intent(Host.app(), AudioCacheService.class), new ServiceConnection() {
			@Override
			@SuppressWarnings("unchecked")
			public void onServiceConnected(ComponentName name, IBinder binder) {
				AudioCacheService cache = ((ServiceBinder<AudioCacheService>) binder).serviceReference.get();
				cache.switchCache("audio_cache.dat");
				cache.mergeAndDelete("Audio542429_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric lists the bind among the started services; Android starts nothing for it.
		assertEquals(AudioCacheService.class.getName(), shadowOf(Host.app()).getNextStartedService().getComponent().getClassName());
		Host.idle();
		Host.runStartedServices();

		assertTrue(service.isCached(url));
		assertEquals("/offline/old.mp3", service.getFilePath(url));
		assertFalse(oldFile.exists());
		// The LOADED broadcast names the merged file, which is deleted afterwards.
		assertEquals("Audio542429_cache.dat", receivedOne("LOADED").getStringExtra(X + "FILENAME"));
		// The merged entries go to the current file with the next save.
		Intent save = command("SAVE_CACHE", null);
		// ONLY_IF_CHANGED still writes here, because the merge changed the map.
		save.putExtra(X + "ONLY_IF_CHANGED", true);
		service.onStartCommand(save, 0, 1);
		Host.runStartedServices();
		AudioCacheMap saved = new AudioCacheMap(null);
		saved.read(Host.app().getFileStreamPath("audio_cache.dat"));
		assertTrue(saved.isCached(url));
	}

	@Test
	public void downloadEndingAfterASwitchIsRecordedInItsOwnCacheFile() throws Exception {
		String url = base + "/song.mp3";
		service.switchCache("other_cache.dat");
		Host.runStartedServices();
		// The download is only requested before the switch and runs after audio_cache.dat is
		// current, yet its result lands in other_cache.dat, the map that was current when it was
		// requested.
		service.requestDownload(url);
		service.switchCache("audio_cache.dat");
		Host.runStartedServices();

		// The current map does not track the url, but the DOWNLOADED broadcast still arrives.
		assertFalse(service.isTracked(url));
		assertEquals(url, receivedOne("DOWNLOADED").getStringExtra(X + "FROM_URI"));
		AudioCacheMap other = new AudioCacheMap(null);
		other.read(Host.app().getFileStreamPath("other_cache.dat"));
		assertTrue(other.isCached(url));
		assertEquals(CacheItem.CacheState.DOWNLOADED, other.getStatus(url));
	}
}
