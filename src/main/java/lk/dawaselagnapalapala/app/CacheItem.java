/*
 * Plain per-key record that AudioCacheMap changes under its own lock through the package-private
 * fields, while everyone else reads copies through the getters.
 */
package lk.dawaselagnapalapala.app;

/**
 * What AudioCacheMap holds per key. Callers get copies, so reading one never races the map.
 */
public class CacheItem {
    public enum Status { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    String filePath = "";
    /**
     * A key never touched starts READY with an empty path, which is also what getItem reports for
     * an unknown key.
     */
    Status status = Status.READY;
    int progress;
    boolean pinned;

    /**
     * No path, progress 0, not pinned, READY.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }

    /**
     * Copies field by field; the shared path string is immutable, so the copy is fully
     * independent.
     */
    final CacheItem copy() {
        CacheItem item = new CacheItem();
        item.filePath = this.filePath;
        item.status = this.status;
        item.progress = this.progress;
        item.pinned = this.pinned;
        return item;
    }

    public final String getFilePath() {
        return this.filePath;
    }

    public final Status getStatus() {
        return this.status;
    }

    public final int getProgress() {
        return this.progress;
    }

    public final boolean isPinned() {
        return this.pinned;
    }
}
