/*
 * Static helper that maps the playback_mode key of the default shared preferences to a
 * PlaybackMode; the private constructor keeps it from being created.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the playback settings from the app's default preferences.
 */
final class PodcastPreferences {

    /**
     * Holds a PlaybackMode name.
     */
    private static final String PLAYBACK_MODE = "playback_mode";

    private PodcastPreferences() {
    }

    /**
     * The stored mode, or STREAM when none is stored.
     */
    static PlaybackMode getPlaybackMode(Context context) {
        // valueOf accepts only an exact constant name, so the stored string has to come from
        // name().
        return PlaybackMode.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYBACK_MODE, PlaybackMode.STREAM.name()));
    }
}
