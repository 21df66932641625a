/*
 * Holds the artist, album and year tags a MediaMetadataRetriever reports for a track.
 */
package com.lorvivex.freekidssongsoffline;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a track file.
 */
class TrackDetails {
	String artist;
	String album;
	String year;

	/**
	 * Tags of the retriever's data source, or null when it has none of them.
	 */
	static TrackDetails read(MediaMetadataRetriever retriever) {
		TrackDetails details = new TrackDetails();
		details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Each field stays null when its own tag is missing; only when all three are missing is
		// there no object at all.
		if (details.artist == null && details.album == null && details.year == null) {
			return null;
		}
		return details;
	}
}
