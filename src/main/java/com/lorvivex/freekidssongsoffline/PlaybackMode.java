/*
 * Declares a single playback mode, so there is no other mode to choose.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * How the app plays tracks; stored in its preferences by name (see PodcastPreferences). STREAM
 * plays a track while it loads, the way AudioService plays assets, files and urls.
 */
enum PlaybackMode {
    STREAM
}
