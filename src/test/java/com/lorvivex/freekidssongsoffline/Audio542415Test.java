/*
 * Tests the Audio542415 song screen, including track info for a live stream whose statistics come
 * from a local HTTP status page. The server starts before each test and stops after it. Each test
 * sets statusPage, and openStreamList saves a one-stream playlist pointing at that server. Lookups
 * run on the calling thread, so the dialog is ready as soon as the row menu is picked, and
 * statusRequests shows how often the page was fetched.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Audio542415Test {
	private HttpServer server;
	private final AtomicInteger statusRequests = new AtomicInteger();
	/**
	 * Written by the test thread and read on the server's handler thread, hence volatile.
	 */
	private volatile String statusPage;

	@Before
	public void startStreamServer() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Serves whatever statusPage holds at request time and counts each request.
		server.createContext("/7.html", exchange -> {
			statusRequests.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Background lookups run at once on the caller, so no extra idling is needed to see their
		// results.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void stopStreamServer() {
		server.stop(0);
	}

	// Starts the screen on a saved list holding one live stream of the test's server
	private Audio542415 openStreamList() throws Exception {
		// Stream address on the test server; the status page is fetched from the same host and
		// port.
		String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
		// The list holds one track: the stream with its title, its description and the type text
		// "stream".
		Playlist playlist = new Playlist.PlaylistBuilder(Audio542415.class.getName(), "Audio542415/playlist_982379_856181_542415")
				.addTracks(new String[] { uri }, new String[] { "Kids Radio" },
						new String[] { "Songs all day" }, new String[] { "stream" })
				.build();
		new Playlist.PlaylistFile(playlist).save(Host.app(), "Audio542415_playlist.json");
		Audio542415 screen = Robolectric.buildActivity(Audio542415.class).setup().get();
		Host.runStartedServices();
		return screen;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void opensAndListsItsTracks() throws Exception {
		Audio542415 screen = Robolectric.buildActivity(Audio542415.class).setup().get();
		Host.runStartedServices();
		assertEquals("Songs 8", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(4, Host.rows(screen).size());
		assertTrue(Host.app().getFileStreamPath("Audio542415_playlist.json").exists());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatistics() throws Exception {
		// The title field holds a comma, yet the whole text after the sixth comma is shown as the
		// song title.
		statusPage = "<html><body>3,1,10,100,2,128,Happy Song, Part 2</body></html>";
		Audio542415 screen = openStreamList();
		assertEquals(Arrays.asList("Kids Radio"), Host.rows(screen));

		Host.pickFromRowMenu(screen, 0, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Kids Radio\n\nHappy Song, Part 2", text(dialog, R.id.title_text));
		assertEquals("Status: online\nListeners: 3 current, 2 unique\nPeak listeners: 10\n"
				+ "Max listeners: 100\nBitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertEquals("Songs all day", text(dialog, R.id.description_text));
	}

	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		// A body without the comma-separated fields yields no statistics.
		statusPage = "<html><body>Stream offline</body></html>";
		Audio542415 screen = openStreamList();

		Host.pickFromRowMenu(screen, 0, "Track info");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Kids Radio", text(dialog, R.id.title_text));
		// With no statistics, the statistics row is hidden, not left empty.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
		// Confirming closes the dialog before the second lookup.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();

		Host.pickFromRowMenu(screen, 0, "Track info");
		assertTrue(dialog.isShowing());
		// Two lookups, one request: the stream's missing statistics are remembered.
		assertEquals(1, statusRequests.get());
	}
}
