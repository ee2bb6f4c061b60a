/*
 * Declares the operations AudioCacheService exposes through its binder. AudioplayerActivity
 * obtains them in onServiceConnected and uses them to pick the cache file, test whether a track is
 * ready, get its cached path and request downloads. The activity passes a track's path as the key.
 */
package com.dalviza.dynamite.Fuazan;

import android.app.PendingIntent;

/**
 * What a client bound to {@link AudioCacheService} can ask of the audio cache.
 */
public interface AudioCacheManager {
    /**
     * AudioCacheMap.setStatus calls this with the key and the new status after it has released the
     * map's lock.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }

    boolean requestDownload(String fromUri);

    boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    CacheItem getItem(String key);

    String getItemPath(String key);

    boolean isReady(String key);

    void updateItemStatus(String key, int size, CacheItem.Status status);

    void setItemStatus(String key, CacheItem.Status status);

    void setItemSize(String key, int size);

    void setItemDownloaded(String key, boolean fromQueue);

    void setActiveFile(String fileName);

    void preloadCache(String fileName);

    boolean deleteItem(String key);

    boolean containsItem(String key);

    void cancelDownload(String fromUri);

    String getCacheDirectory();

    String getItemTempPath(String key);
}
