package com.lorvovo.ayo.nanonano;

/**
 * Bound to one AudioItem, held in val$aItem.
 */
final class Audio331287_StreamInfoCallback implements LiveStreamInfoTask.TrackCallback {

    final Audio331287 this$0;
    final AudioItem val$aItem;

    @Override
    public final void onInfo(ShoutcastInfo dq) {
        this$0.showTrackInfo(val$aItem, dq);
    }


    @Override
    public final void onError(String msg, int code) {
        // Only codes -1 and -3 keep the stream's address, in lastBad7Html. All other codes are ignored.
        switch(code) {
            default:
                return;

            case -1:
            case -3:
                this$0.lastBad7Html = msg;
                return;
        }
    }

    Audio331287_StreamInfoCallback(Audio331287 audio331287, AudioItem aitem) {
        this$0 = audio331287;
        val$aItem = aitem;
    }
}
