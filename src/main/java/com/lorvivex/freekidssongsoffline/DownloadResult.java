/*
 * Plain result holder filled by Downloader.parse. The statistics are set field by field after
 * construction, and only the title is fixed at construction.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Statistics of a live stream, read from its server's status page.
 */
class DownloadResult {
	/**
	 * Every empty() call shares this object, whose statistics are all zero and whose status
	 * therefore reads as off the air, so its fields must not be written.
	 */
	private static final DownloadResult EMPTY = new DownloadResult("");

	/** Non-zero when the stream is on the air. */
	int status;
	int currentListeners;
	int uniqueListeners;
	int peakListeners;
	int maxListeners;
	/** In kbit/s. */
	int bitrate;
	private final String description;

	DownloadResult(String description) {
		this.description = description;
	}

	/**
	 * The result of a lookup that read no statistics; always the same object.
	 */
	static DownloadResult empty() {
		return EMPTY;
	}

	/**
	 * Title of the song on the air, "" when the server names none.
	 */
	String getDescription() {
		return description;
	}
}
