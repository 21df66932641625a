/*
 * Reads a track's tags with MediaMetadataRetriever on a background thread and converts them with
 * TrackDetails.read. It then passes the details to the callback on the UI thread, or null when the
 * source cannot be opened.
 */
package com.lorvivex.freekidssongsoffline;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track file or URL in the background and hands them to the callback.
 */
class FileMetadataTask extends TrackInfoTask<String> {
	private final TrackInfoCallback callback;

	FileMetadataTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(String... uris) {
		String uri = uris[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// A uri with a scheme is opened as a remote source with no extra headers; anything
			// else is opened as a local path.
			if (uri.contains("://")) {
				retriever.setDataSource(uri, new HashMap<String, String>());
			} else {
				retriever.setDataSource(uri);
			}
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			// Missing, unreachable or not a media file
			return null;
		} finally {
			try {
				// Released in finally, so the retriever is let go whether reading succeeded or
				// failed.
				retriever.release();
			} catch (IOException e) {
				// Released as far as it can be
			}
		}
	}

	@Override
	protected void onPostExecute(Object details) {
		callback.onTrackInfo((TrackDetails) details);
	}
}
