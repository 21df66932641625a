/*
 * Runs SetRingtoneService on each kind of track source: an asset, a local file, a web address, and
 * a web address already downloaded for offline use. Each test checks the copy placed in the public
 * folder for the sound type, the row added to the media store, the system default for that type,
 * the toast and the local broadcast. MediaStoreProvider holds the media store's authority and
 * keeps every inserted row, so tests can read what the service wrote and tie the default URI to
 * it. Failure is shown by the absence of all of these plus an ERROR broadcast.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "com.lorvivex.freekidssongsoffline.SetRingtoneService.";

	/** The system's media store: keeps the rows added to it. */
	public static class MediaStoreProvider extends ContentProvider {
		/**
		 * Rows in insertion order; position i holds the row whose URI ends in i + 1.
		 */
		final List<ContentValues> rows = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			rows.add(values);
			// Ids start at 1: the first insert returns ".../1", which is why every test expects
			// the default URI to end in id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public String getType(Uri uri) {
			// Maps an id back to its row (id 1 to rows.get(0)) and answers with the MIME type
			// stored there; an id with no row throws.
			return rows.get((int) ContentUris.parseId(uri) - 1).getAsString(MediaStore.MediaColumns.MIME_TYPE);
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction());
		}
	};
	private MediaStoreProvider mediaStore;

	@Before
	public void setUp() {
		// Registered under MediaStore.AUTHORITY, so the service's media store inserts in each test
		// reach this provider.
		mediaStore = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
		filter.addAction(PREFIX + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(Host.app()).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(Host.app()).unregisterReceiver(receiver);
		// Clears the cache map registered by setsADownloadedWebSongFromItsCachedFile, so it does
		// not carry into later tests.
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
	}

	private static AudioItem track(String title, String uri) {
		AudioItem item = new AudioItem();
		item.title = title;
		item.uri = uri;
		return item;
	}

	/** Starts the service the way the screens do. */
	private static void setSound(AudioItem item, int type) throws Exception {
		Intent intent = new Intent(Host.app(), SetRingtoneService.class);
		intent.putExtra(PREFIX + "AUDIO_ITEM", item);
		// The cast picks the String overload of putExtra, since a bare null would match several.
		intent.putExtra(PREFIX + "AUDIO_FOLDER", (String) null);
		intent.putExtra(PREFIX + "RINGTONE_TYPE", type);
		Host.app().startService(intent);
		Host.runStartedServices();
	}

	@Test
	public void setsAnAssetAsRingtone() throws Exception {
		setSound(track("Song one", "Audio542429_track1.wav"), RingtoneManager.TYPE_RINGTONE);

		// The copy keeps the asset's file name and goes to the public Ringtones folder.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "Audio542429_track1.wav");
		try (InputStream asset = Host.app().getAssets().open("Audio542429_track1.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
		ContentValues row = mediaStore.rows.get(0);
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertEquals("Song one", row.getAsString(MediaStore.MediaColumns.TITLE));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		// Id 1 is the first inserted row, so the default ringtone points at the row the service
		// just added.
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE)));
		assertEquals("Song one is now your ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(PREFIX + "RINGTONE_SET"), broadcasts);
	}

	@Test
	public void setsAFileAsNotificationSound() throws Exception {
		File file = new File(Host.app().getFilesDir(), "downloaded.wav");
		Files.write(file.toPath(), new byte[] { 1, 2, 3 });

		// A local file is addressed by its absolute path; the copy keeps only its name,
		// "downloaded.wav".
		setSound(track("Downloaded", file.getAbsolutePath()), RingtoneManager.TYPE_NOTIFICATION);

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "downloaded.wav");
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
		assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION)));
		assertEquals("Downloaded is now your notification sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAnAlarmSound() throws Exception {
		setSound(track("Song two", "Audio542429_track2.wav"), RingtoneManager.TYPE_ALARM);

		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "Audio542429_track2.wav").exists());
		assertTrue(mediaStore.rows.get(0).getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM)));
		assertEquals("Song two is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsAWebSongAsRingtone() throws Exception {
		// Port 0 lets the system pick a free port, which getAddress then reports.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/song.mp3", exchange -> {
			// Declares exactly three bytes, matching the body written next.
			exchange.sendResponseHeaders(200, 3);
			exchange.getResponseBody().write(new byte[] { 4, 5, 6 });
			exchange.close();
		});
		server.start();
		try {
			setSound(track("Web song", "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3"), RingtoneManager.TYPE_RINGTONE);
		} finally {
			// The server only has to live as long as setSound, and the service has run before
			// setSound returns.
			server.stop(0);
		}

		// Named after the URL's last path segment.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "song.mp3");
		assertArrayEquals(new byte[] { 4, 5, 6 }, Files.readAllBytes(copy.toPath()));
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE)));
		assertEquals("Web song is now your ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setsADownloadedWebSongFromItsCachedFile() throws Exception {
		// Downloaded for offline use; no server answers at its address
		String url = "http://127.0.0.1:1/offline.mp3";
		File file = new File(Host.app().getFilesDir(), "cached.mp3");
		Files.write(file.toPath(), new byte[] { 7, 8, 9 });
		AudioCacheMap cache = new AudioCacheMap(null);
		cache.setPath(url, file.getPath());
		// With the path set and the URL marked as downloaded, the bytes 7, 8, 9 in the copy can
		// only have come from the cached file.
		cache.setDownloaded(url, true);
		AudioCacheService.registerCacheMap("audio_cache.dat", cache);

		setSound(track("Offline song", url), RingtoneManager.TYPE_ALARM);

		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "offline.mp3");
		assertArrayEquals(new byte[] { 7, 8, 9 }, Files.readAllBytes(copy.toPath()));
		assertEquals(1, ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_ALARM)));
		assertEquals("Offline song is now your alarm sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void missingTrackIsReportedAsError() throws Exception {
		setSound(track("Gone", "/no/such/song.wav"), RingtoneManager.TYPE_RINGTONE);

		// Failure leaves no row and no default, and shows the error toast with only an ERROR
		// broadcast.
		assertEquals(0, mediaStore.rows.size());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_RINGTONE));
		assertEquals("Unable to set the ringtone", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(PREFIX + "ERROR"), broadcasts);
	}
}
