/*
 * Receives a LiveStreamInfoTask's result for one AudioItem. On success, the ShoutcastInfo is
 * passed with that item to outer.showTrackInfo. On failure, at most the stream's URI is recorded.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Bound to one AudioItem, held in item.
 */
final class Audio331287_StreamInfoCallback implements LiveStreamInfoTask.TrackCallback {

    final Audio331287 outer;
    final AudioItem item;

    @Override
    public final void onInfo(ShoutcastInfo info) {
        // The item comes from construction, not from info.
        outer.showTrackInfo(item, info);
    }


    @Override
    public final void onError(String uri, int code) {
        // Only codes -1 and -3 keep the stream's address, in lastBad7Html. All other codes are ignored.
        switch(code) {
            default:
                return;

            case -1:
            case -3:
                // Each matching error overwrites the previous value, so only the latest failing
                // URI is kept.
                outer.lastBad7Html = uri;
                return;
        }
    }

    Audio331287_StreamInfoCallback(Audio331287 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
}
