/*
 * Carries one track's texts, uri and TrackType between the screens and AudioService, also through
 * Parcels. The uri alone decides where a track comes from, and the type splits remote items into
 * live streams and downloadable files. equals compares every field, while isSameTrack and hashCode
 * look only at uri and title.
 */
package com.lorvivex.freekidssongsoffline;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is an asset name (relative to the playlist's folder), an
 * absolute file path or a web URL.
 */
public class AudioItem implements Parcelable {
    public String title;
    public String artist;
    public String album;
    public String year;
    public String genre;
    public String description;
    public String uri;
    /**
     * writeToParcel writes type.name(), so the type must not be null.
     */
    public TrackType type = TrackType.FILE;

    AudioItem() {
    }

    /**
     * Returns a new item with empty texts, for where no track is current.
     */
    static AudioItem empty() {
        // Artist, album, year and genre stay null, and the type stays FILE.
        AudioItem item = new AudioItem();
        item.title = "";
        item.description = "";
        item.uri = "";
        return item;
    }

    /**
     * True when both are null or both name the same track.
     */
    static boolean areSame(AudioItem first, AudioItem second) {
        if (first == null || second == null) {
            // True only when both are null.
            return first == second;
        }
        return first.isSameTrack(second);
    }

    /**
     * Same track: the same uri under the same title.
     */
    boolean isSameTrack(AudioItem other) {
        return other != null && equal(uri, other.uri) && equal(title, other.title);
    }

    boolean isRemote() {
        return uri != null && (uri.regionMatches(true, 0, "http://", 0, 7) || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * A web address is worth sharing with the track's name; an asset name or a local path is not.
     */
    boolean showsUri() {
        return isRemote();
    }

    boolean isStream() {
        return isRemote() && type.isLiveStream();
    }

    /**
     * Only remote files can be downloaded into the cache; a live stream never ends.
     */
    boolean isDownloadable() {
        return isRemote() && !type.isLiveStream();
    }

    boolean isAsset() {
        // Any uri that is not remote and does not start with '/' is an asset name: song.mp3 is an
        // asset, /sdcard/song.mp3 is a file, and an empty uri also counts as an asset.
        return uri != null && !isRemote() && !uri.startsWith("/");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Two items of one track that differ in, say, description are not equal, though
        // isSameTrack holds.
        return equal(title, item.title) && equal(artist, item.artist) && equal(album, item.album)
                && equal(year, item.year) && equal(genre, item.genre)
                && equal(description, item.description) && equal(uri, item.uri) && type == item.type;
    }

    @Override
    public int hashCode() {
        // Built only from uri and title, which equal items share, so it agrees with equals.
        return (uri == null ? 0 : uri.hashCode()) * 31 + (title == null ? 0 : title.hashCode());
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel, as a Parcel is read back by position.
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(genre);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.genre = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
            // valueOf throws IllegalArgumentException for a name that no TrackType has.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
