/*
 * Keeps the cache's per-key records in an access-ordered LinkedHashMap, so every get or put moves
 * a key to the most recent end and iteration runs from least to most recently used. Each mutator
 * takes the lock, finds or creates the entry through entry(), and collects whatever trim() evicts;
 * the files of those entries are deleted and listeners told only after the lock is released. Reads
 * hand out CacheItem copies, and snapshot() lets writeTo serialise without holding the lock while
 * the JSON is built.
 */
package lk.dawaselagnapalapala.app;

import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

/**
 * The cache's record: one CacheItem per key, in least recently used order. It holds at most
 * capacity entries; adding one more drops the least recently used unpinned entries and deletes
 * their files. The saver writes it on a worker thread while the service changes it on the main
 * thread, so its state is guarded by the map itself; listeners are called outside that lock.
 */
public class AudioCacheMap {
    /**
     * Called once per evicted entry whose file existed, with its key, its path and whether
     * File.delete succeeded.
     */
    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /**
     * Placeholder that AudioCacheService.onCreate replaces.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private final int capacity;
    /**
     * accessOrder true: get and put reorder entries, while containsKey does not, so contains
     * leaves recency unchanged and getItem refreshes it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Volatile because it is set on one thread and read by whichever thread changes a status; each
     * use reads it once into a local.
     */
    volatile CacheStatusListener statusListener;
    volatile DeleteListener deleteListener;

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    public final synchronized boolean contains(String key) {
        return this.items.containsKey(key);
    }

    /**
     * An unknown key yields a fresh empty item and is not added; a known key is also moved to the
     * most recent end.
     */
    public final synchronized CacheItem getItem(String key) {
        CacheItem item = this.items.get(key);
        return item != null ? item.copy() : CacheItem.empty();
    }

    public final String getFilePath(String key) {
        return getItem(key).filePath;
    }

    public final String getFileName(String key) {
        String path = getFilePath(key);
        // lastIndexOf gives -1 when the path has no slash, so the whole path comes back; an
        // unknown key gives an empty name.
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * True when the key's recorded file exists on disk.
     */
    public final boolean isDownloaded(String key) {
        String path = getFilePath(key);
        // An empty path, the default for a new or unknown key, answers false without touching the
        // disk.
        return path.length() > 0 && new File(path).exists();
    }

    public final void setStatus(String key, CacheItem.Status status) {
        update(key, null, status);
    }

    public final void setProgress(String key, int progress) {
        update(key, progress, null);
    }

    public final void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        update(key, progress, status);
    }

    /**
     * A null progress or status leaves that field as it is.
     */
    private void update(String key, Integer progress, CacheItem.Status status) {
        // Evicted entries are gathered here under the lock and their files deleted after it is
        // released, so listeners never run while the map is locked.
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = entry(key, dropped);
            old = item.status;
            if (progress != null) {
                item.progress = progress;
            }
            if (status != null) {
                item.status = status;
            }
        }
        deleteFiles(dropped);
        CacheStatusListener listener = this.statusListener;
        // The listener hears only real changes: setting DOWNLOADING twice in a row calls it once,
        // and a progress-only update never calls it.
        if (status != null && status != old && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public final void setPinned(String key, boolean pinned) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            entry(key, dropped).pinned = pinned;
        }
        deleteFiles(dropped);
    }

    public final void setFilePath(String key, String path) {
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            // A null path is stored as empty, so getFileName and isDownloaded never meet null.
            entry(key, dropped).filePath = path != null ? path : "";
        }
        deleteFiles(dropped);
    }

    /**
     * The folder for downloaded audio: the app's own external cache folder.
     */
    public final String getDirectory() {
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/lk.dawaselagnapalapala.app/cache/audio";
    }

    /**
     * A path in getDirectory() named from the whole key, so the same key always gets the same
     * path and keys that share a file name do not meet. The key's extension is kept.
     */
    public final String createFilePath(String key) {
        String name = key.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        String extension = dot >= 0 ? name.substring(dot) : "";
        // nameUUIDFromBytes is deterministic, so /day1/aries.mp3 and /day2/aries.mp3 get different
        // names, each one the same every time.
        return getDirectory() + "/" + UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)) + extension;
    }

    /**
     * other's entries are put into this map, replacing entries of the same key.
     */
    public final void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) {
            return;
        }
        // The other map is copied under its own lock before this one is taken, so the two locks
        // are never held together.
        List<Map.Entry<String, CacheItem>> entries = other.snapshot();
        List<Map.Entry<String, CacheItem>> dropped = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : entries) {
                // Putting an existing key replaces its item and, in access order, moves it to the
                // most recent end, so merged entries end up newer than this map's untouched ones.
                this.items.put(entry.getKey(), entry.getValue());
            }
            // keep is null here; with capacity 2 and five unpinned entries after merging, the
            // three least recently used are dropped, merged ones included.
            trim(null, dropped);
        }
        deleteFiles(dropped);
    }

    /**
     * Writes the entries, least recently used first, as a JSON array.
     */
    final void writeTo(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Snapshot order runs from least to most recently used, so readFrom's puts in file
            // order rebuild the same recency.
            for (Map.Entry<String, CacheItem> entry : snapshot()) {
                CacheItem item = entry.getValue();
                JSONObject object = new JSONObject();
                object.put("key", entry.getKey());
                object.put("path", item.filePath);
                object.put("status", item.status.name());
                object.put("progress", item.progress);
                object.put("pinned", item.pinned);
                array.put(object);
            }
        } catch (JSONException e) {
            // Wrapped so callers have a single failure type to catch.
            throw new IOException(e);
        }
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(array.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a file written by writeTo into a new map with no listeners.
     */
    static AudioCacheMap readFrom(File file, int capacity) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        // The new map has no listeners and is not trimmed here, so it may hold more than capacity
        // until a new key or a merge trims it.
        AudioCacheMap map = new AudioCacheMap(capacity, null);
        try {
            JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.filePath = object.getString("path");
                // An unknown status name makes valueOf throw IllegalArgumentException and a
                // missing field makes a getter throw JSONException; both leave as IOException.
                item.status = CacheItem.Status.valueOf(object.getString("status"));
                item.progress = object.getInt("progress");
                item.pinned = object.getBoolean("pinned");
                map.items.put(object.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    private synchronized List<Map.Entry<String, CacheItem>> snapshot() {
        List<Map.Entry<String, CacheItem>> entries = new ArrayList<>();
        for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
            // Items are copied so the caller can read them after the lock is released while the
            // map keeps changing.
            entries.add(new AbstractMap.SimpleEntry<>(entry.getKey(), entry.getValue().copy()));
        }
        return entries;
    }

    /**
     * The key's entry, made when new; making one may drop others into dropped. Holds the lock.
     */
    private CacheItem entry(String key, List<Map.Entry<String, CacheItem>> dropped) {
        CacheItem item = this.items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The new key is put before trimming and passed as keep, so the entry being created is
            // never the one evicted, even with capacity 0.
            this.items.put(key, item);
            trim(key, dropped);
        }
        return item;
    }

    /**
     * Removes least recently used unpinned entries, other than keep, until the map fits its
     * capacity. Holds the lock.
     */
    private void trim(String keep, List<Map.Entry<String, CacheItem>> dropped) {
        Iterator<Map.Entry<String, CacheItem>> iterator = this.items.entrySet().iterator();
        // Iteration starts at the least recently used entry. Example: capacity 2 holding pinned
        // then old; adding new makes size 3, pinned is skipped, old is removed, and size 2 ends
        // the loop. If every other entry is pinned, the iterator runs out and the map stays over
        // capacity.
        while (this.items.size() > this.capacity && iterator.hasNext()) {
            Map.Entry<String, CacheItem> entry = iterator.next();
            if (!entry.getValue().pinned && !Objects.equals(entry.getKey(), keep)) {
                iterator.remove();
                dropped.add(new AbstractMap.SimpleEntry<>(entry));
            }
        }
    }

    /**
     * Deletes the files of dropped entries that have one on disk and reports each deletion.
     */
    private void deleteFiles(List<Map.Entry<String, CacheItem>> dropped) {
        for (Map.Entry<String, CacheItem> entry : dropped) {
            String path = entry.getValue().filePath;
            File file = new File(path);
            // An entry with no path, or whose file is already gone, is dropped without any
            // listener call.
            if (path.length() > 0 && file.exists()) {
                // Runs outside the lock, on the thread that made the change.
                boolean deleted = file.delete();
                DeleteListener listener = this.deleteListener;
                if (listener != null) {
                    listener.onDelete(entry.getKey(), path, deleted);
                }
            }
        }
    }
}
