/*
 * Callback for a key's status change, run after the map's lock is released.
 */
package lk.dawaselagnapalapala.app;

public interface CacheStatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
