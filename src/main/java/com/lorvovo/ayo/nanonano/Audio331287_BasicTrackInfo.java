package com.lorvovo.ayo.nanonano;

/**
 * Shows val$aItem with only its title and description. Artist, album and year are blank.
 */
final class Audio331287_BasicTrackInfo implements Runnable {

    final Audio331287 this$0;
    final AudioItem val$aItem;

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        // Here updateTrackInfoDialog runs before the fields are filled, unlike in
        // Audio331287_TrackTagsListener.
        this$0.updateTrackInfoDialog();
        this$0.trackInfoTitle = val$aItem.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$aItem.description;
        this$0.setTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio331287_BasicTrackInfo(Audio331287 audio331287, AudioItem aitem) {
        this$0 = audio331287;
        val$aItem = aitem;
    }
}
