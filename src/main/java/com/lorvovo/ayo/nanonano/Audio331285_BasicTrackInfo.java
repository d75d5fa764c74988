/*
 * Runnable for Audio331285 that ends a track-info lookup when no tags can be had: it closes the
 * progress dialog, drops the pending task and item, and opens the info dialog.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331285_BasicTrackInfo implements Runnable {
    final Audio331285 outer;
    final AudioItem item;

    Audio331285_BasicTrackInfo(Audio331285 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        outer.clearTrackInfoItem();
        // Same fields as the tag path with no tags: title and description come from the item, and
        // the rest are cleared.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // Raised after all fields are written and before the dialog opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
