/*
 * Keeps one CacheItem per url and is the in-memory form of a cache file: read() fills it from
 * JSON, write() saves it and merge() folds another map in. Each setter creates the url's entry on
 * first use and reports to the status listener only when the value really changed, passing the
 * entry's current state.
 */
package com.lorvivex.freekidssongsoffline;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries by url. Every change to an entry is told to the status listener. The saver
 * thread writes a map while the main thread changes it, so all access holds the map's lock; the
 * listeners are called after it is released.
 */
class AudioCacheMap {

    /**
     * Told, for each left-over file that merge() tries to delete, whether the delete succeeded.
     */
    interface DeleteListener {
        void onDeleteResult(String url, String path, boolean succeeded);
    }

    /**
     * The folder under the app's files folder that holds the downloaded files.
     */
    static final String DIRECTORY = "audio_cache";
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public AudioCacheApi.StatusListener statusListener;
    public DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    synchronized boolean isTracked(String url) {
        return items.containsKey(url);
    }

    /**
     * True when the url's file was downloaded and its path is known.
     */
    synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        return item != null && item.downloaded && item.fileName != null && item.fileName.length() > 0;
    }

    /**
     * The url's entry, or CacheItem.empty() when the url is not tracked.
     */
    synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /**
     * The path of the url's file, or "" when none is set.
     */
    synchronized String getPath(String url) {
        CacheItem item = items.get(url);
        return item != null && item.fileName != null ? item.fileName : "";
    }

    /**
     * All four setters follow one pattern: change the field under the lock, return early when
     * nothing changed so no event fires, then report outside the lock.
     */
    void setStatus(String url, CacheItem.CacheState state) {
        CacheItem item;
        synchronized (this) {
            item = track(url);
            // Even when the state is already equal, track() has left an entry for the url, so
            // isTracked() turns true.
            if (item.state == state) return;
            item.state = state;
        }
        // Reporting outside the lock keeps a slow listener from holding up the saver thread.
        changed(url, state);
    }

    void setDownloaded(String url, boolean downloaded) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = track(url);
            if (item.downloaded == downloaded) return;
            item.downloaded = downloaded;
            state = item.state;
        }
        changed(url, state);
    }

    void setProgress(String url, int progress) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = track(url);
            if (item.progress == progress) return;
            item.progress = progress;
            state = item.state;
        }
        changed(url, state);
    }

    void setPath(String url, String path) {
        CacheItem.CacheState state;
        synchronized (this) {
            CacheItem item = track(url);
            // Null-aware comparison: null to null counts as no change, and a null path clears the
            // file name.
            if (path == null ? item.fileName == null : path.equals(item.fileName)) return;
            item.fileName = path;
            state = item.state;
        }
        changed(url, state);
    }

    String getDirectory() {
        return new File(ConnectivityUtils.context.getFilesDir(), DIRECTORY).getPath();
    }

    /**
     * A path in the cache folder that keeps the url's file name; the url's hash keeps urls that
     * end in the same name apart.
     */
    String buildPath(String url) {
        String name = url;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) end = query;
        int fragment = name.indexOf('#');
        if (fragment >= 0 && fragment < end) end = fragment;
        // Searching back for '/' from end-1 keeps only the last segment, song.mp3 in the example,
        // and a url ending in '/' gives an empty name; characters other than letters, digits, '.',
        // '_' and '-' become '_'.
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hash covers the whole url, query included; Integer.toHexString prints a negative
        // hash as eight hex digits, so the prefix never has a minus sign.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Adds the entries of other that this map does not track; for urls both track this map's
     * entry stays. A downloaded file of other's that this map's entry does not point at is then
     * left over: it is deleted and the delete listener is told.
     */
    void merge(AudioCacheMap other) {
        Map<String, CacheItem> theirs;
        synchronized (other) {
            // The other map is copied under its own lock, which is released before this one is
            // taken, so the two locks are never held together.
            theirs = new LinkedHashMap<String, CacheItem>(other.items);
        }
        List<String[]> leftOver = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem item = entry.getValue();
                if (mine == null) {
                    // A fresh entry gets other's field values, so the two maps never share a
                    // CacheItem object.
                    CacheItem copy = track(entry.getKey());
                    copy.state = item.state;
                    copy.downloaded = item.downloaded;
                    copy.fileName = item.fileName;
                    copy.progress = item.progress;
                } else if (item.downloaded && item.fileName != null && !item.fileName.equals(mine.fileName)) {
                    leftOver.add(new String[] { entry.getKey(), item.fileName });
                }
            }
        }
        // Files are deleted after the lock is released, so disk work does not block other users of
        // the map.
        for (String[] file : leftOver) {
            boolean deleted = new File(file[1]).delete();
            if (deleteListener != null) deleteListener.onDeleteResult(file[0], file[1], deleted);
        }
    }

    /**
     * Writes the entries as one JSON object keyed by url.
     */
    void write(File file) throws IOException {
        String text;
        try {
            JSONObject json = new JSONObject();
            // Only building the JSON holds the lock; the text is made and the file is written
            // after the lock is released.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    JSONObject value = new JSONObject();
                    value.put("state", item.state.name());
                    value.put("downloaded", item.downloaded);
                    if (item.fileName != null) value.put("fileName", item.fileName);
                    value.put("progress", item.progress);
                    json.put(entry.getKey(), value);
                }
            }
            text = json.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Adds the entries of a file written by write(). A missing file throws FileNotFoundException.
     */
    void read(File file) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) bytes.write(buffer, 0, count);
        } finally {
            in.close();
        }
        try {
            JSONObject json = new JSONObject(bytes.toString("UTF-8"));
            synchronized (this) {
                for (Iterator<String> urls = json.keys(); urls.hasNext(); ) {
                    String url = urls.next();
                    JSONObject value = json.getJSONObject(url);
                    CacheItem item = new CacheItem();
                    // Enum names written by write() are turned back by valueOf; an unknown name
                    // throws IllegalArgumentException, which is caught below.
                    item.state = CacheItem.CacheState.valueOf(value.getString("state"));
                    item.downloaded = value.getBoolean("downloaded");
                    item.fileName = value.optString("fileName", null);
                    item.progress = value.getInt("progress");
                    // put replaces an entry already tracked for the url, so for shared urls the
                    // file's values win, entries the file lacks stay, and no change is reported.
                    items.put(url, item);
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } catch (IllegalArgumentException e) {
            // A failure part way through leaves the entries put before it in the map.
            throw new IOException(e);
        }
    }

    private CacheItem track(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    private void changed(String url, CacheItem.CacheState state) {
        AudioCacheApi.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(url, state);
    }
}
