/*
 * Keeps the cache items of one cache file in a LinkedHashMap in access order. Iteration therefore
 * runs from least to most recently used, and an insertion past maxSize evicts the oldest entry and
 * deletes its file. Items are reached under the map's monitor through obtain, which creates
 * missing entries, or getItem, which hands out a detached blank item. write turns the whole map
 * into a JSON array in iteration order and read rebuilds it, so a saved map keeps its recency
 * order. The static directory is shared by every map.
 */
package com.dalviza.dynamite.Fuazan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache items of one cache file by key, at most maxSize of them: adding one more removes the
 * least recently used item and deletes its file. The saver, loader and updater services run on
 * their own threads, so every access is synchronized.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onFileDeleted(String key, String path, boolean deleted);
    }

    /**
     * With maxSize 0, any item put into EMPTY is evicted right after insertion.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * The app's folder for cached audio, set by AudioCacheService when it is created.
     */
    static String directory = "";

    /**
     * setStatus calls this for every status change, outside the lock.
     */
    public AudioCacheManager.StatusListener statusListener;
    public DeleteListener deleteListener;
    /**
     * Touched only while this map's monitor is held, except by read while its new map is still
     * local.
     */
    private final Map<String, CacheItem> items;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        // The third argument, true, orders entries by access, so get and put move an entry to the
        // end; containsKey does not.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // removeEldestEntry runs after every put. For example, with maxSize 2: put a, put
                // b, get a, put c gives size 3, so b, the least recently used, is removed.
                if (size() <= maxSize) {
                    return false;
                }
                CacheItem item = eldest.getValue();
                // An item with no path is dropped without touching the disk or the listener.
                if (item.path.length() > 0) {
                    File file = new File(item.path);
                    file.delete();
                    if (AudioCacheMap.this.deleteListener != null) {
                        // The flag passed is whether the file is gone after the attempt, checked
                        // with exists rather than taken from delete's result.
                        AudioCacheMap.this.deleteListener.onFileDeleted(item.key, item.path, !file.exists());
                    }
                }
                return true;
            }
        };
    }

    /**
     * Callers must hold the lock. Creating an entry is a put, so it can evict the least recently
     * used item.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // A missing key yields a new blank item that is not added, so reads never grow the map;
        // changes made to that item are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        return getItem(key).path;
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    public synchronized CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    public void setStatus(String key, CacheItem.Status status) {
        synchronized (this) {
            // Only the assignment is locked. The listener runs after the lock is released, so it
            // may call back into this map.
            obtain(key).status = status;
        }
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    /**
     * The two steps take the lock separately, so another thread can see the new size with the old
     * status in between.
     */
    public void update(String key, int size, CacheItem.Status status) {
        setSize(key, size);
        setStatus(key, status);
    }

    public synchronized boolean isDownloaded(String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        obtain(key).downloaded = downloaded;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * A path in the cache folder for the file downloaded from uri, named after the uri.
     */
    public String makePath(String uri) {
        return new File(directory, uri.replaceAll("[^A-Za-z0-9._-]", "_")).getPath();
    }

    /**
     * Where the download of the item is written until it completes.
     */
    public synchronized String getTempPath(String key) {
        return toTempPath(getPath(key));
    }

    static String toTempPath(String path) {
        // For example, ".../song.mp3" becomes ".../song.mp3.part".
        return path + ".part";
    }

    /**
     * Takes the other map's items that this one lacks.
     */
    public void merge(AudioCacheMap other) {
        // The other map is locked before this one. Entries already present here win, and the same
        // CacheItem objects become shared by both maps. Each put counts as an access and can evict
        // this map's least recently used items once maxSize is passed.
        synchronized (other) {
            synchronized (this) {
                for (CacheItem item : other.items.values()) {
                    if (!items.containsKey(item.key)) {
                        items.put(item.key, item);
                    }
                }
            }
        }
    }

    /**
     * Writes every item, least recently used first, to the app's file of that name.
     */
    public synchronized void write(Context context, String fileName) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Iterating values does not change the access order, so the saved array runs least
            // recently used first.
            for (CacheItem item : items.values()) {
                // The status is stored by its enum name, which read turns back with valueOf, so
                // renaming a constant makes older files unreadable.
                array.put(new JSONObject().put("key", item.key).put("path", item.path).put("size", item.size)
                        .put("status", item.status.name()).put("downloaded", item.downloaded));
            }
        } catch (JSONException e) {
            // JSON errors are rethrown as IOException so callers handle one exception type.
            throw new IOException(e);
        }
        writeText(context, fileName, array.toString());
    }

    /**
     * Reads a map written by {@link #write}; a missing file throws FileNotFoundException.
     */
    public static AudioCacheMap read(Context context, String fileName) throws IOException {
        // The new map gets the service's default size and no listeners. If the file holds more
        // items than that size, the oldest are evicted while reading and their files deleted, with
        // no one notified.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try {
            // A missing file throws FileNotFoundException from openFileInput; this catch does not
            // take it, so it reaches the caller unchanged.
            JSONArray array = new JSONArray(readText(context, fileName));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                // Entries are obtained in array order, which rebuilds the saved recency order. A
                // duplicate key reuses its entry, and the later values overwrite the earlier ones.
                CacheItem item = map.obtain(object.getString("key"));
                item.path = object.getString("path");
                item.size = object.getInt("size");
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.downloaded = object.getBoolean("downloaded");
            }
        } catch (JSONException | IllegalArgumentException e) {
            // A malformed array, a missing field or an unknown status name (valueOf throws
            // IllegalArgumentException) all become IOException.
            throw new IOException(e);
        }
        return map;
    }

    static void writeText(Context context, String fileName, String text) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            // Closed in finally, so the stream is released even when the write fails.
            out.close();
        }
    }

    static String readText(Context context, String fileName) throws IOException {
        InputStream in = context.openFileInput(fileName);
        try {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads up to 8192 bytes at a time until read returns -1 at end of stream.
            for (int count; (count = in.read(buffer)) > 0; ) {
                text.write(buffer, 0, count);
            }
            // Decoding once, after all bytes are collected, keeps multi-byte UTF-8 characters
            // intact where a chunk boundary splits them.
            return text.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
