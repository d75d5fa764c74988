package com.lorvovo.ayo.nanonano;

/**
 * The global cache switches: caching itself, and starting QUEUED downloads automatically.
 */
public class CacheSettings {
    static boolean cacheEnabled = true;
    static boolean autoDownloadEnabled = true;

    public static boolean isCacheEnabled() {
        return cacheEnabled;
    }

    public static boolean isAutoDownloadEnabled() {
        return autoDownloadEnabled;
    }
}
