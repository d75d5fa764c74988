/*
 * Passes the result of a live stream info lookup to Audio517238. Stream info goes to showTrackInfo
 * with the item that was asked about, and certain error codes record the address that failed.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Holds the item the request was made for, so the result is applied to that item.
 */
final class Audio517238_StreamInfoCallback implements LiveStreamInfoTask.TrackCallback {
    final Audio517238 audio;
    final AudioItem item;

    Audio517238_StreamInfoCallback(Audio517238 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        this.audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only codes -1 and -3 keep the stream's address in lastBadHtml. Every other code is ignored.
        switch (code) {
            case -1:
            case -3:
                // Only the latest such address is kept, since earlier values are overwritten.
                this.audio.lastBadHtml = uri;
                return;
        }
        return;
    }
}
