/*
 * LiveStreamInfoTask callback for one Audio331285 item. Success goes to the screen's
 * showTrackInfoFor with that item, and some failures record the uri in lastBad7Html.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331285_StreamInfoCallback implements LiveStreamInfoTask.TrackCallback {
    final Audio331285 outer;
    final AudioItem item;

    Audio331285_StreamInfoCallback(Audio331285 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        // The item fixed at construction is the one shown, whatever the info holds.
        outer.showTrackInfoFor(item, info);
    }

    @Override
    public final void onError(String uri, int code) {
        // Only error codes -3 and -1 keep the stream's address in lastBad7Html; other errors are dropped.
        if (code == -3 || code == -1) {
            outer.lastBad7Html = uri;
        }
    }
}
