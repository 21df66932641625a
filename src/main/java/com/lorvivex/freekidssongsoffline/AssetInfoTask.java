/*
 * Reads an asset's tags on a background thread. doInBackground points a MediaMetadataRetriever at
 * the asset descriptor's byte range and builds TrackDetails from it. It then releases the
 * retriever and closes the descriptor whatever the outcome. onPostExecute passes the details, or
 * null on failure, to the callback. The task takes ownership of the descriptor it is given.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset track in the background and hands them to the callback.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
	private final TrackInfoCallback callback;

	AssetInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(AssetFileDescriptor... files) {
		AssetFileDescriptor file = files[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length are needed because an asset descriptor can point into the
			// packaged APK file rather than at a file of its own.
			retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			return TrackDetails.read(retriever);
		} catch (RuntimeException e) {
			// Not a media file the retriever can read
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				// Released as far as it can be
			}
			try {
				file.close();
			} catch (IOException e) {
				// Nothing was written; the descriptor is gone either way
			}
		}
	}

	@Override
	protected void onPostExecute(Object details) {
		callback.onTrackInfo((TrackDetails) details);
	}
}
