/*
 * Robolectric tests of the Audio540731 screen. They cover its title and four rows on a first and
 * on a later start, the track info dialog for an asset with fed-in tags, and the row menu of its
 * fourth row. Each screen is opened with setup(), and Host.runStartedServices follows before
 * anything is checked.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio540731Test {

	@Test
	public void opensAndListsItsTracks() throws Exception {
		// First start: no file yet, so the manager expands the arrays and saves the list
		ActivityController<Audio540731> first = Robolectric.buildActivity(Audio540731.class).setup();
		Host.runStartedServices();
		Toolbar toolbar = (Toolbar) first.get().findViewById(R.id.toolbar);
		assertEquals("Songs 1", toolbar.getTitle().toString());
		assertEquals(Arrays.asList("Song one", "Song two", "Song three", "Song four"), Host.rows(first.get()));
		assertTrue(Host.app().getFileStreamPath("Audio540731_playlist.json").exists());
		// Torn down before the second start, which then has to rely on the file this start saved.
		first.pause().stop().destroy();

		// Next start: the saved file is loaded
		ActivityController<Audio540731> second = Robolectric.buildActivity(Audio540731.class).setup();
		Host.runStartedServices();
		// After the saved file is loaded, the manager is expected to report FRESH.
		assertEquals(PlaylistStatus.FRESH, Audio540731_PlaylistManager.getStatus(Host.app()));
		assertEquals(Arrays.asList("Song one", "Song two", "Song three", "Song four"), Host.rows(second.get()));
	}

	@Test
	public void trackInfoOfAnAssetShowsItsTags() throws Exception {
		// Tags of the asset, as the retriever reads it from the app's package
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor file = Host.app().getAssets().openFd("Audio540731_track2.wav");
		DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Kids");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		// AsyncTasks run on the calling thread, so the info lookup has finished and its dialog is
		// up when pickFromRowMenu returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Audio540731 screen = Robolectric.buildActivity(Audio540731.class).setup().get();
		Host.runStartedServices();
		Host.pickFromRowMenu(screen, 1, "Track info");

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Song two", text(dialog, R.id.title_text));
		assertEquals("Placeholder song two (silence)", text(dialog, R.id.description_text));
		assertEquals("The Kids", text(dialog, R.id.artist_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		// No album tag was added, so the album heading is hidden; the stream statistics view stays
		// hidden for a file track.
		assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void rowMenuOfAWebTrackHoldsTrackInfoOnly() throws Exception {
		Audio540731 screen = Robolectric.buildActivity(Audio540731.class).setup().get();
		Host.runStartedServices();

		// The fourth row offers this one entry and none of the other row actions.
		assertEquals(Arrays.asList("Track info"), Host.rowMenu(screen, 3));
	}

	/**
	 * Text of a view in the dialog, found by id; that view must be a TextView.
	 */
	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
