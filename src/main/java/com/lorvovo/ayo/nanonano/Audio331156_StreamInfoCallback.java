/*
 * LiveStreamInfoTask callback bound to one Audio331156 item. Fetched info goes, together with that
 * item, to the screen's showTrackInfo, and a failure may record the address in lastBadHtml.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Live-stream track callback. On error, only result codes -3 and -1 keep the stream's address in
 * lastBadHtml; every other code discards it.
 */
final class Audio331156_StreamInfoCallback implements LiveStreamInfoTask.TrackCallback {

    Audio331156_StreamInfoCallback( Audio331156 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfo( ShoutcastInfo info ) {
        // Nothing else changes on success; the item passed in at construction is the one that is
        // shown.
        outer.showTrackInfo( item, info );
    }

    @Override
    public final void onError ( String uri, int code ) {
        switch ( code ) {
        case -3: {
            outer.lastBadHtml = uri;
            break;
        }
        case -1: {
            outer.lastBadHtml = uri;
            break;
        }
        default: {
            break;
        }
        }

    }

    final Audio331156 outer;
    final AudioItem item;
}
