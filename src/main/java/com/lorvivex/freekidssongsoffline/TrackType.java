/*
 * Maps the type strings of the playlists to a two-value enum.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * Type of a track, as written in the screens' track_types string arrays: "stream" marks a live
 * stream, anything else a file.
 */
public enum TrackType {
    FILE,
    LIVE_STREAM;

    static TrackType parse(String text) {
        // Case and surrounding spaces are ignored, so " Stream " is a live stream; null gives
        // FILE.
        if (text != null && "stream".equalsIgnoreCase(text.trim())) {
            return LIVE_STREAM;
        }
        return FILE;
    }

    public boolean isLiveStream() {
        return this == LIVE_STREAM;
    }
}
