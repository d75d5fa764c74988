/*
 * TagListener for one Audio331156 item, given to the tag-reading tasks. When tags arrive, it
 * writes them into the screen's fields and swaps the progress dialog for the info dialog. Title
 * and description come from the item, never from the tags.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Fills the activity's track-info fields from the item and its fetched tags, then shows the
 * dialog.
 */
final class Audio331156_TrackTagsListener implements TagListener {

    Audio331156_TrackTagsListener( Audio331156 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackTags( TrackTags tags ) {
        // Show dialog with track info
        outer.removeDialog( 3 );
        outer.clearTrackInfoTask();
        outer.trackInfoTitle = item.title;
        // Null tags mean no tag data. The fields are blanked so that nothing carries over from an
        // earlier track.
        if ( tags != null ) {
            // Fields are copied as given, so a null artist inside non-null tags stays null.
            outer.trackInfoArtist = tags.artist;
            outer.trackInfoAlbum = tags.album;
            outer.trackInfoYear = tags.year;
        }
        else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path, because file tags never supply it.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The scroll resets so that the new info opens at the top.
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.clearTrackInfoItem();
        outer.showDialog( 2 );
    }

    final AudioItem item;
    final Audio331156 outer;
}
