/*
 * A mutable record of public fields with no behaviour, read and set directly by its callers.
 */
package com.lorvovo.ayo.nanonano;

/**
 * One entry of an AudioCacheMap: the state shown for a source URI, whether its file is cached,
 * the file's name in the cache folder, and a stored playback position.
 */
public class CacheItem {
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public CacheState state = CacheState.NONE;
    public boolean cached;
    public String fileName = "";
    public int progress;

    /**
     * Each call returns a new instance, so state is NONE, cached is false and progress is 0.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
