/*
 * Lets a bound client drive the cache by uri: queueing and deleting downloads, querying items and
 * paths, and setting the pin, progress and status of each key.
 */
package lk.dawaselagnapalapala.app;

import android.app.PendingIntent;

/**
 * The cache operations a bound client reaches through ServiceBinder.getService().
 */
public interface CacheManager {
    boolean download(String fromUri);

    boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean delete(String fromUri);

    String getCacheDirectory();

    /**
     * The tests expect a copy, and READY for a uri the cache has never seen.
     */
    CacheItem getItem(String fromUri);

    boolean isDownloaded(String fromUri);

    boolean contains(String fromUri);

    void setPinned(String fromUri, boolean pinned);

    void setProgress(String fromUri, int progress);

    void setStatus(String fromUri, CacheItem.Status status);

    void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status);

    String getFilePath(String fromUri);

    String getFileName(String fromUri);

    /**
     * The listener is called after each STATUS_CHANGE broadcast; null removes it.
     */
    void setStatusListener(CacheStatusListener listener);
}
