package com.lorvovo.ayo.nanonano;

/**
 * Shows track details for val$aItem once the lookup returns.
 */
final class Audio331287_TrackTagsListener implements TagListener {

    final Audio331287 this$0;
    final AudioItem val$aItem;

    @Override
    public final void onTrackTags(TrackTags trackInfo) {
        this$0.removeDialog(3);
        this$0.prepareTrackInfo();
        this$0.trackInfoTitle = val$aItem.title;
        // A null trackInfo blanks the fields instead of leaving values from the previous track.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // Always cleared, since this entry has no stream metadata.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$aItem.description;
        this$0.setTrackInfoViews();
        // Set before showDialog(2), so the dialog is created with showingTrackInfo already true.
        this$0.showingTrackInfo = true;
        this$0.updateTrackInfoDialog();
        this$0.showDialog(2);
    }

    Audio331287_TrackTagsListener(Audio331287 audio331287, AudioItem aitem) {
        this$0 = audio331287;
        val$aItem = aitem;
    }
}
