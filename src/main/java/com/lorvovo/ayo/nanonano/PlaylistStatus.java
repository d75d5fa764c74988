/*
 * Names the loading, expanding and saving stages of a playlist and how each ended; stored and
 * broadcast by name.
 */
package com.lorvovo.ayo.nanonano;

/**
 * The state a playlist manager records in its preferences under "STATUS" (by name) and sends with
 * its ERROR and PLAYLIST_NOT_LOADED broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
