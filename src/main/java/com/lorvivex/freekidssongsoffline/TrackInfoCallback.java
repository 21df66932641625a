package com.lorvivex.freekidssongsoffline;

/**
 * Receives the tags of a file or asset track, on the UI thread.
 */
interface TrackInfoCallback {

	/**
	 * @param details the tags read, or null when none could be read
	 */
	void onTrackInfo(TrackDetails details);
}
