/*
 * Checks the Audio540789 song screen: it shows its own title, lists four rows, and saves its
 * playlist file. When progress dialog 3 is shown with no track lookup pending, it gives an error
 * toast instead of a dialog.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio540789Test {

	@Test
	public void opensAndListsItsTracks() throws Exception {
		// Running the started services lets the playlist expand and save before the checks.
		Audio540789 screen = Robolectric.buildActivity(Audio540789.class).setup().get();
		Host.runStartedServices();
		assertEquals("Songs 7", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
		assertEquals(4, Host.rows(screen).size());
		assertTrue(Host.app().getFileStreamPath("Audio540789_playlist.json").exists());
	}

	@Test
	public void progressDialogWithNoPendingTrackShowsTheError() throws Exception {
		Audio540789 screen = Robolectric.buildActivity(Audio540789.class).setup().get();
		Host.runStartedServices();

		// Android shows dialog 3 again after a recreation that came between a lookup's end and
		// its dialog: no track is pending then
		screen.showDialog(3);
		Host.idle();

		// With nothing pending, the error text is shown as a toast, not in a dialog.
		assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		// Robolectric's removeDialog drops the dialog without dismissing it
		assertNull(shadowOf(screen).getDialogById(3));
	}
}
