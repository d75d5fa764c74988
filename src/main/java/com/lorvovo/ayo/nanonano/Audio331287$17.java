package com.lorvovo.ayo.nanonano;

/**
 * Shows track details for val$aItem once the lookup returns.
 */
final class Audio331287$17 implements TrackInfoCallback {

    final Audio331287 this$0;
    final AudioItem val$aItem;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this$0.removeDialog(3);
        Audio331287.access$5300(this$0);
        this$0.trackTitle = val$aItem.title;
        // A null trackInfo blanks the fields instead of leaving values from the previous track.
        if (trackInfo != null) {
            this$0.trackArtist = trackInfo.artist;
            this$0.trackAlbum = trackInfo.album;
            this$0.trackYear = trackInfo.year;
        } else {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Always cleared, since this entry has no stream metadata.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$aItem.description;
        Audio331287.access$5100(this$0);
        // Set before showDialog(2), so the dialog is created with showingTrackInfo already true.
        this$0.showingTrackInfo = true;
        Audio331287.access$5500(this$0);
        this$0.showDialog(2);
    }

    Audio331287$17(Audio331287 audio331287, AudioItem aitem) {
        this$0 = audio331287;
        val$aItem = aitem;
    }
}
