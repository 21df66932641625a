/*
 * Models an ordered list of AudioItem tracks with a current index, play modes and descriptive
 * fields. Navigation through next, previous, shuffle and setCurrentIndex keeps the current index
 * either -1 or a valid position in items. PlaylistBuilder gathers the fields and tracks, possibly
 * on a worker thread that the main thread may cancel, and build copies them into a new Playlist.
 * PlaylistFile writes a Playlist as JSON together with its save time and reads it back, checking
 * for a cancel between its slow steps.
 */
package com.lorvivex.freekidssongsoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of a screen, with the current track, the play modes and the list's own data. Screens
 * build one with {@link PlaylistBuilder}; the playlist managers expand, save and load them with
 * {@link PlaylistFile}.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /**
     * Where a list came from. The screens build theirs from their resource arrays.
     */
    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * Why the list moves to the next track: the user asked, or the current track played to its
     * end (which follows the repeat mode).
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * One generator is shared by all shuffles.
     */
    private static final Random random = new Random();

    public String id;
    public String name;
    /**
     * Asset sub-folder of the tracks; null or "" is the asset root.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Saved and loaded by PlaylistFile, but build never sets it, so a built list starts Stopped.
     */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
    public String description;
    public String author;
    public String artwork;
    public String category;
    public String genre;
    public String source;
    public String info;
    public String version;
    public String language;
    public String owner;
    /**
     * Compared in matches and saved in the file, but separate from PlaylistFile.timestamp, which
     * holds the save time.
     */
    public long timestamp;
    /**
     * Public and replaceable. isIdenticalTo compares this list object itself, so two playlists may
     * share one list.
     */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * Playback position in the current track, in ms.
     */
    public int position;
    public String mode;
    /**
     * The setters and navigation keep it -1 or within items. Changing items directly does not
     * update it.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    public int size() {
        return items.size();
    }

    /**
     * The same playlist: same id, whatever its tracks are now.
     */
    public boolean isSameAs(Playlist other) {
        // Two playlists with null ids count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * Equal content: the same data, tracks, order and current track.
     */
    public boolean matches(Object other) {
        if (!(other instanceof Playlist)) {
            return false;
        }
        Playlist p = (Playlist) other;
        // Tracks are compared with the list's equals, which uses AudioItem.equals in order. The
        // current index and position must match too, so the same list at another track does not
        // match.
        return equal(id, p.id) && equal(name, p.name) && equal(folder, p.folder)
                && shuffleMode == p.shuffleMode && repeatMode == p.repeatMode
                && playerState == p.playerState && origin == p.origin
                && equal(description, p.description) && equal(author, p.author)
                && equal(artwork, p.artwork) && equal(category, p.category)
                && equal(genre, p.genre) && equal(source, p.source) && equal(info, p.info)
                && equal(version, p.version) && equal(language, p.language)
                && equal(owner, p.owner) && timestamp == p.timestamp
                && position == p.position && equal(mode, p.mode)
                && currentIndex == p.currentIndex && items.equals(p.items);
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares position by position with isSameTrack. Lists of different lengths never match,
        // and two empty lists do.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same tracks, in any order.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            // Each track only needs some match in the other list and duplicates are not counted,
            // so [a, a, b] and [a, b, b] pass this check.
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /**
     * The same list object, or one sharing this list's tracks, so reordering one reorders both.
     */
    public boolean isIdenticalTo(Playlist other) {
        // Compares the items reference, not the content.
        return other != null && (other == this || other.items == items);
    }

    /**
     * Puts the tracks in random order; the current track stays current.
     */
    public void shuffle() {
        // The current track is held by reference before shuffling and found again by reference
        // afterwards, so its new position becomes the current index.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items, random);
        if (current != null) {
            // Without a break, the last position holding that object wins; this only matters when
            // the same object is in the list twice.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i) == current) {
                    currentIndex = i;
                }
            }
        }
    }

    /**
     * @return the current track's index, -1 for none
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no track current.
     */
    public void setCurrentIndex(int index) {
        // Example: with 3 tracks, 2 sets the index to 2, while 3 or -5 set it to -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 test keeps "no current track" from matching index -1.
        return index != -1 && index == currentIndex;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * A track that exists and has something to play.
     */
    public boolean isPlayable(int index) {
        AudioItem item = getItem(index);
        // An empty uri counts as nothing to play.
        return item != null && item.uri != null && item.uri.length() > 0;
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by isSameTrack rather than by object, and the first match wins.
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing, and the first track with that uri wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track; before the first comes the last.
     */
    public void previous() {
        if (items.isEmpty()) {
            currentIndex = -1;
        } else {
            // Example: with 4 tracks, index 0 goes to 3, and -1 (no current track) also goes to 3,
            // the last track.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Moves to the next track. A completed track is played again when repeating one track; after
     * the last track the list starts again when the user asked or all tracks repeat, and otherwise
     * no track is current.
     */
    public void next(AdvanceReason reason) {
        if (items.isEmpty()) {
            currentIndex = -1;
            return;
        }
        // Only a completed track repeats. A manual next moves on even in ONE_TRACK, and with no
        // current track it falls through to the first track.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // Example with 3 tracks at index 2: MANUAL gives 0, and TRACK_COMPLETED gives 0 under
            // ALL_TRACKS and -1 under OFF. From -1, next always gives 0.
            index = (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        }
        currentIndex = index;
    }

    /**
     * A list with tracks that can be downloaded (remote files, not live streams) is expanded by its
     * playlist manager and kept in a file for a day; any other list is built at once.
     */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < files.length; i++) {
            // Builds each track from the file and type arrays only, without titles. The first
            // downloadable track answers true, and an empty file array gives false.
            if (newItem(files, null, null, types, i).isDownloadable()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug hook at the points where screens compare their list with the service's; no checks are
     * made in this build.
     */
    public static void checkConsistency() {
    }

    /**
     * Hook at the same point as {@link #checkConsistency()}; lists are complete once built or
     * loaded, so there is nothing to do.
     */
    public static void ensureLoaded() {
    }

    /**
     * Hook at the same point as {@link #checkConsistency()}; nothing needs preparing.
     */
    public static void prepareForMerge() {
    }

    private static AudioItem newItem(String[] files, String[] titles, String[] descriptions, String[] types, int i) {
        AudioItem item = new AudioItem();
        item.uri = files[i];
        // Title, description or type arrays shorter than the files leave the later tracks with
        // null fields, and a null type is passed to TrackType.parse.
        item.title = titles != null && i < titles.length ? titles[i] : null;
        item.description = descriptions != null && i < descriptions.length ? descriptions[i] : null;
        item.type = TrackType.parse(types != null && i < types.length ? types[i] : null);
        return item;
    }

    private static boolean equal(Object a, Object b) {
        // Null-safe equality used by matches; two nulls are equal.
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist. The screens build theirs on the main thread; the playlist managers add
     * tracks on their worker thread, and may be cancelled from the main thread meanwhile.
     */
    public static class PlaylistBuilder {
        private enum BuildState { PENDING, RUNNING, DONE, CANCELLED }

        public String id;
        public String name;
        public String folder;
        public PlaylistOrigin origin = PlaylistOrigin.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex = -1;
        public String description;
        public String author;
        public String artwork;
        public String category;
        public String genre;
        public String source;
        public String info;
        public String version;
        public String language;
        public String owner;
        public long timestamp;
        public List<AudioItem> items = new ArrayList<AudioItem>();
        public int position;
        public String mode;
        /**
         * Volatile, so a cancel set on the main thread is seen by the worker's loop in addTracks.
         */
        private volatile BuildState state = BuildState.PENDING;

        /**
         * Starts a list of the given screen, with the screen's class name as id.
         */
        public PlaylistBuilder(Context context) {
            // The fully qualified name of the context's class, so the list id follows the screen
            // that built it.
            id = context.getClass().getName();
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds the tracks of the four string arrays, which have one entry per track.
         */
        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // The files array sets the number of tracks; the other three arrays may be shorter.
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Adds one track per file; a missing title, description or type is left empty (a file).
         * Stops early once cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, later calls add nothing and the state stays CANCELLED.
            if (state == BuildState.CANCELLED) {
                return this;
            }
            state = BuildState.RUNNING;
            // The state is read before each track, so a cancel stops the loop at the next track,
            // and the tracks already added stay in items.
            for (int i = 0; i < files.length && state != BuildState.CANCELLED; i++) {
                items.add(newItem(files, titles, descriptions, types, i));
            }
            // A cancel during the loop is not overwritten by DONE.
            if (state != BuildState.CANCELLED) {
                state = BuildState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.origin = origin;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.category = category;
            playlist.genre = genre;
            playlist.source = source;
            playlist.info = info;
            playlist.version = version;
            playlist.language = language;
            playlist.owner = owner;
            playlist.timestamp = timestamp;
            // A copy, so tracks added to the builder afterwards do not reach the built playlist.
            playlist.items = new ArrayList<AudioItem>(items);
            playlist.position = position;
            playlist.mode = mode;
            // Goes through the range check, so an index past the tracks becomes -1. Example:
            // currentIndex 5 with 3 tracks builds a list with no current track.
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        public boolean isPending() {
            return state == BuildState.PENDING;
        }

        public boolean isRunning() {
            return state == BuildState.RUNNING;
        }

        public boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }

        public void cancel() {
            state = BuildState.CANCELLED;
        }
    }

    /**
     * Loads and saves a playlist as JSON in the app's files, with the time it was saved. The
     * managers cancel a load by setting {@link #state} from the main thread.
     */
    public static class PlaylistFile {
        public enum FileState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile, so a manager can set CANCELLED from the main thread while load runs
         * on a worker.
         */
        public volatile FileState state = FileState.IDLE;
        /**
         * When the file was saved, in ms since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file; a cancel while reading leaves no playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read or is no saved playlist
         */
        public void load(Context context, String fileName) throws IOException {
            // A load cancelled before it starts never opens the file.
            if (state == FileState.CANCELLED) {
                return;
            }
            state = FileState.LOADING;
            try {
                // openFileInput throws FileNotFoundException, which is an IOException, so a
                // missing file also ends in FAILED.
                String text = read(context.openFileInput(fileName));
                // Cancel is checked after each slow step. A cancel leaves the playlist and
                // timestamp as they were, with state CANCELLED.
                if (state == FileState.CANCELLED) {
                    return;
                }
                JSONObject json = new JSONObject(text);
                // Expects an object holding "timestamp", the save time, and "playlist", the
                // playlist object written by toJson.
                long savedAt = json.getLong("timestamp");
                Playlist loaded = fromJson(json.getJSONObject("playlist"));
                if (state == FileState.CANCELLED) {
                    return;
                }
                // Both are set only after parsing has fully succeeded, so a failed or cancelled
                // load never leaves half a playlist.
                timestamp = savedAt;
                playlist = loaded;
                state = FileState.DONE;
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException | IllegalArgumentException e) {
                state = FileState.FAILED;
                throw new IOException("Not a saved playlist: " + fileName, e);
            }
        }

        /**
         * Writes the playlist with the current time as its save time.
         */
        public void save(Context context, String fileName) throws IOException {
            // Overwrites any earlier state, CANCELLED included; only a cancel set during the write
            // is kept.
            state = FileState.SAVING;
            try {
                long now = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", now);
                json.put("playlist", toJson(playlist));
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8, matching the charset read uses.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                // Set only after the stream is closed, so timestamp never names a save that
                // failed.
                timestamp = now;
                if (state != FileState.CANCELLED) {
                    state = FileState.DONE;
                }
            } catch (IOException e) {
                state = FileState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = FileState.FAILED;
                throw new IOException("Playlist can't be written: " + fileName, e);
            }
        }

        /**
         * @return the loaded playlist (null before a load succeeded), or the one given to save
         */
        public Playlist toPlaylist(Context context) {
            // The context is not used.
            return playlist;
        }

        public boolean hasFailed() {
            return state == FileState.FAILED;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        public boolean isLoading() {
            return state == FileState.LOADING;
        }

        public boolean isSaving() {
            return state == FileState.SAVING;
        }

        /**
         * Reads the whole stream into memory and always closes it, also when reading fails.
         */
        private static String read(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
                return bytes.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        /**
         * JSONObject.put with a null value removes the key, so null texts are simply absent from
         * the written object.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("name", p.name);
            json.put("folder", p.folder);
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("playerState", p.playerState.name());
            json.put("origin", p.origin.name());
            json.put("description", p.description);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("category", p.category);
            json.put("genre", p.genre);
            json.put("source", p.source);
            json.put("info", p.info);
            json.put("version", p.version);
            json.put("language", p.language);
            json.put("owner", p.owner);
            json.put("timestamp", p.timestamp);
            json.put("position", p.position);
            json.put("mode", p.mode);
            // Saved so that fromJson can restore it through setCurrentIndex.
            json.put("currentIndex", p.currentIndex);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject track = new JSONObject();
                track.put("title", item.title);
                track.put("artist", item.artist);
                track.put("album", item.album);
                track.put("year", item.year);
                track.put("genre", item.genre);
                track.put("description", item.description);
                track.put("uri", item.uri);
                // Every track needs a type here; a null type throws a NullPointerException, which
                // load's caller of save does not get as an IOException.
                track.put("type", item.type.name());
                tracks.put(track);
            }
            json.put("items", tracks);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            p.id = text(json, "id");
            p.name = text(json, "name");
            p.folder = text(json, "folder");
            // Enum fields must hold currently declared names; an unknown name throws
            // IllegalArgumentException, which load reports as no saved playlist.
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
            p.origin = PlaylistOrigin.valueOf(json.getString("origin"));
            p.description = text(json, "description");
            p.author = text(json, "author");
            p.artwork = text(json, "artwork");
            p.category = text(json, "category");
            p.genre = text(json, "genre");
            p.source = text(json, "source");
            p.info = text(json, "info");
            p.version = text(json, "version");
            p.language = text(json, "language");
            p.owner = text(json, "owner");
            p.timestamp = json.getLong("timestamp");
            p.position = json.getInt("position");
            p.mode = text(json, "mode");
            JSONArray tracks = json.getJSONArray("items");
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem();
                item.title = text(track, "title");
                item.artist = text(track, "artist");
                item.album = text(track, "album");
                item.year = text(track, "year");
                item.genre = text(track, "genre");
                item.description = text(track, "description");
                item.uri = text(track, "uri");
                // Read with valueOf on the saved name rather than TrackType.parse, so the name
                // must be an exact constant name.
                item.type = TrackType.valueOf(track.getString("type"));
                p.items.add(item);
            }
            // Set after the tracks are added, so the index is checked against the loaded list; a
            // saved index outside that list becomes -1.
            p.setCurrentIndex(json.getInt("currentIndex"));
            return p;
        }

        /**
         * A text field; JSON leaves out null texts.
         */
        private static String text(JSONObject json, String key) throws JSONException {
            // isNull is true for a missing key as well as for a JSON null, so a text left out by
            // toJson reads back as null.
            return json.isNull(key) ? null : json.getString(key);
        }
    }
}
