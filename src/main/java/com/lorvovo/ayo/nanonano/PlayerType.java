/*
 * A single-constant enum: STREAM is the only value a caller can pick.
 */
package com.lorvovo.ayo.nanonano;

/** How a remote track is played: STREAM plays it from its URL while it downloads. */
public enum PlayerType {
    STREAM
}
