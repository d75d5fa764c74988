package com.lorvovo.ayo.nanonano;

/**
 * Shows val$aItem with only its title and description. Artist, album and year are blank.
 */
final class Audio331287$18 implements Runnable {

    final Audio331287 this$0;
    final AudioItem val$aItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Audio331287.access$5300(this$0);
        // Here access$5500 runs before the fields are filled, unlike in Audio331287$17.
        Audio331287.access$5500(this$0);
        this$0.trackTitle = val$aItem.title;
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$aItem.description;
        Audio331287.access$5100(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio331287$18(Audio331287 audio331287, AudioItem aitem) {
        this$0 = audio331287;
        val$aItem = aitem;
    }
}
