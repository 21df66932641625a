/*
 * Checks Playlist and AudioItem directly. It covers how next and previous move under each repeat
 * mode and advance reason, and that shuffling keeps the current track. It also checks how a
 * track's source makes it an asset, downloadable or a stream, and that a track survives a Parcel
 * round trip. Most tests use the four-track list built from Audio542429's resource arrays.
 */
package com.lorvivex.freekidssongsoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the screens' prev/next, shuffle and track menus rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/** The list Audio542429 builds from its arrays. */
	private static Playlist screenList() {
		return new Playlist.PlaylistBuilder(Host.app()).addTracks(Host.app(), R.array.Audio542429_track_files,
				R.array.Audio542429_track_titles, R.array.Audio542429_track_descriptions,
				R.array.Audio542429_track_types).build();
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		Playlist list = screenList();
		// Previous from the start wraps to the last track, index 3, and a manual next from there
		// wraps back to 0.
		list.previous();
		assertEquals(3, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(0, list.getCurrentIndex());

		list.setCurrentIndex(3);
		list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// In the default repeat mode, finishing the last track stops playback and leaves index -1.
		assertEquals(-1, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		list.setCurrentIndex(3);
		list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		assertEquals(0, list.getCurrentIndex());

		list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		list.next(Playlist.AdvanceReason.TRACK_COMPLETED);
		// ONE_TRACK replays the track on completion, but a manual next still moves on.
		assertEquals(0, list.getCurrentIndex());
		list.next(Playlist.AdvanceReason.MANUAL);
		assertEquals(1, list.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackCurrent() {
		Playlist list = screenList();
		Playlist before = screenList();
		list.setCurrentIndex(1);
		list.shuffle();

		// Index 1 held "Audio542429_track2.wav" before shuffling, and it must still be current
		// wherever shuffle moved it.
		assertEquals("Audio542429_track2.wav", list.getCurrentItem().uri);
		assertTrue(list.hasSameTracks(before));
	}

	@Test
	public void aWebTrackMakesTheScreenListExpandable() {
		AudioItem track = screenList().getItem(0);

		assertTrue(track.isAsset());
		assertFalse(track.isRemote());
		assertFalse(track.isDownloadable());
		assertTrue(screenList().getItem(3).isDownloadable());
		assertTrue(Playlist.isExpandable(Host.app(), R.array.Audio542429_track_types, R.array.Audio542429_track_files));
	}

	@Test
	public void webTracksAreDownloadableUnlessLive() {
		AudioItem track = AudioItem.empty();
		track.uri = "https://example.org/a.mp3";
		assertTrue(track.isDownloadable());
		assertFalse(track.isAsset());

		track.type = TrackType.parse("stream");
		// A stream type overrides the web address: the track is no longer downloadable.
		assertFalse(track.isDownloadable());
		assertTrue(track.isStream());
	}

	@Test
	public void trackSurvivesTheInstanceStateParcel() {
		AudioItem track = screenList().getItem(2);
		track.artist = "Artist";
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(track, 0);
		// Rewinds so the read starts where writeParcelable began; the artist is set first so a
		// field outside the arrays is checked too.
		parcel.setDataPosition(0);

		assertEquals(track, parcel.readParcelable(AudioItem.class.getClassLoader()));
	}
}
