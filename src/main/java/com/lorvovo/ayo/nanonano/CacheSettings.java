/*
 * Both answers are fixed constants, so any caller that branches on them always takes the enabled
 * branch.
 */
package com.lorvovo.ayo.nanonano;

/**
 * The global cache switches: caching itself, and starting QUEUED downloads automatically. The app
 * offers no setting for them, so both are on.
 */
public class CacheSettings {

    public static boolean isCacheEnabled() {
        return true;
    }

    public static boolean isAutoDownloadEnabled() {
        return true;
    }
}
