/*
 * Declares the operations AudioCacheService offers to bound clients: switching or merging the
 * cache file, starting, cancelling and deleting downloads, reading an entry's state and paths, and
 * updating its state, cached flag and progress. Every per-track call is keyed by the source URI.
 */
package com.lorvovo.ayo.nanonano;

import android.app.PendingIntent;

/**
 * What a client that binds AudioCacheService calls on it.
 */
public interface AudioCacheApi {
    /**
     * AudioCacheMap.setStatus calls this after each state change.
     */
    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState cacheState);
    }

    void changeFile(String audioCacheFilename);

    void mergeAndDelete(String audioCacheFilename);

    boolean enqueueDownload(String url);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fromUri);

    void cancelDownload(String fromUri);

    CacheItem getCacheItem(String fromUri);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    String getCachedFilePath(String fileName);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setCached(String fromUri, boolean value);

    void setProgress(String fromUri, int progress);
}
