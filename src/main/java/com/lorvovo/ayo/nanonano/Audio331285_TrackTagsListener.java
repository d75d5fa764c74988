/*
 * TagListener for one Audio331285 item: when the tags are read, it writes them, with the item's
 * title and description, into the screen's fields and swaps the progress dialog for the info
 * dialog.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331285_TrackTagsListener implements TagListener {
    final Audio331285 outer;
    final AudioItem item;

    Audio331285_TrackTagsListener(Audio331285 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void onTrackTags(TrackTags tags) {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        if (tags != null) {
            // Copied as given, so a null album inside non-null tags stays null.
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        } else {
            // Null tags clear artist, album and year so values from a previously shown track are
            // not kept.
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path always clears the Shoutcast field.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        // The item is dropped only after every field is set.
        outer.clearTrackInfoItem();
        outer.showDialog(2);
    }
}
