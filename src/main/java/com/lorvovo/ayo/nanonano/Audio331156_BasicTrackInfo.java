/*
 * Runnable for Audio331156 that ends a track-info lookup without tags and opens the info dialog
 * from the item's own title and description. It writes the screen's fields directly, and it drops
 * the screen's pending task and item before doing so.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Fallback that shows only the item's title and description.
 */
final class Audio331156_BasicTrackInfo implements Runnable {

    Audio331156_BasicTrackInfo( Audio331156 outer, AudioItem item ) {
        this.outer = outer;
        this.item = item;
    }

    @Override
       public final void run() {
        // Show very limited track info
        outer.removeDialog( 3 );
        // With both pending references gone, a later lookup starts from nothing.
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        // Blanking the other fields clears values left over from a previous track.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        outer.showingTrackInfo = true;
        outer.showDialog( 2 );
    }

    final AudioItem item;
    final Audio331156 outer;
}
