/*
 * Fills Audio331287's track info fields from the tags read for one item, then opens dialog 2 to
 * show them. Before that it closes dialog 3 and drops the pending task. Title and description
 * always come from the item. Artist, album and year come from the tags when they are present.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Shows track details for the item once the lookup returns.
 */
final class Audio331287_TrackTagsListener implements TagListener {

    final Audio331287 outer;
    /**
     * The item the lookup was started for. Title and description are copied from it rather than
     * from the tags.
     */
    final AudioItem item;

    @Override
    public final void onTrackTags(TrackTags trackInfo) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // A null trackInfo blanks the fields instead of leaving values from the previous track.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // Always cleared, since this entry has no stream metadata.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Set before showDialog(2), so the dialog is created with showingTrackInfo already true.
        outer.showingTrackInfo = true;
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }

    Audio331287_TrackTagsListener(Audio331287 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
}
