/*
 * Robolectric tests of the Audio540733 screen. The first test opens it, checks for four rows and
 * checks that the playlist file was written. The second saves a list naming an asset the app
 * lacks; its track info dialog falls back to the list entry's title and description.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class Audio540733Test {

	@Test
	public void opensAndListsItsTracks() throws Exception {
		Audio540733 screen = Robolectric.buildActivity(Audio540733.class).setup().get();
		Host.runStartedServices();
		assertEquals("Songs 2", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(4, Host.rows(screen).size());
		assertTrue(Host.app().getFileStreamPath("Audio540733_playlist.json").exists());
	}

	@Test
	public void trackInfoOfAMissingAssetShowsTheListEntry() throws Exception {
		// The screen's saved list names an asset the app does not have
		Playlist playlist = new Playlist.PlaylistBuilder(Audio540733.class.getName(), "Audio540733/playlist_982379_856181_540733")
				.addTracks(new String[] { "missing.wav" }, new String[] { "Lost song" },
						new String[] { "Gone for now" }, new String[] { "file" })
				.build();
		// Saved before the screen opens, so the screen shows this one-row list instead of its own
		// arrays.
		new Playlist.PlaylistFile(playlist).save(Host.app(), "Audio540733_playlist.json");

		Audio540733 screen = Robolectric.buildActivity(Audio540733.class).setup().get();
		Host.runStartedServices();
		assertEquals(Arrays.asList("Lost song"), Host.rows(screen));
		// Row 0 is the only row, the missing asset.
		Host.pickFromRowMenu(screen, 0, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Lost song", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
		assertEquals("Gone for now", ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
		// With no tags to read, the artist line is hidden.
		assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
	}
}
