/*
 * Turns the tags read for one item into Audio517238's track info fields and opens dialog 2 with
 * them. Title and description come from the item, artist, album and year from the tags, and the
 * shoutcast field is cleared. The pending task is dropped at the start, but the pending item is
 * cleared only after every field has been copied.
 */
package com.lorvovo.ayo.nanonano;

final class Audio517238_TrackTagsListener implements TagListener {
    final Audio517238 audio;
    final AudioItem item;

    Audio517238_TrackTagsListener(Audio517238 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
        // Dialog 3 is removed before dialog 2 is shown below.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        // The title comes from the item even when tags are present.
        this.audio.trackInfoTitle = this.item.title;
        // Null tags blank these fields so values from an earlier track do not show.
        if (tags != null) {
            this.audio.trackInfoArtist = tags.artist;
            this.audio.trackInfoAlbum = tags.album;
            this.audio.trackInfoYear = tags.year;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
        }
        // Always cleared on this path.
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        // Set before the dialog is shown.
        this.audio.showingTrackInfo = true;
        this.audio.clearTrackInfoItem();
        this.audio.showDialog(2);
    }
}
