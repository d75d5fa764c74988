/*
 * Runnable that loads one AudioItem into the outer Audio331287's track-info fields and opens
 * dialog 2. Dialog 3 is removed first and the pending track-info task is cleared, so no stale
 * result replaces these values.
 */
package com.lorvovo.ayo.nanonano;

/**
 * Shows the item with only its title and description. Artist, album and year are blank.
 */
final class Audio331287_BasicTrackInfo implements Runnable {

    final Audio331287 outer;
    final AudioItem item;

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoTask();
        // Here clearTrackInfoItem runs before the fields are filled, unlike in
        // Audio331287_TrackTagsListener.
        outer.clearTrackInfoItem();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        // The shoutcast field is also blanked, so nothing from an earlier stream is shown for this
        // item.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.resetTrackInfoScroll();
        // All fields and the flag are set before showDialog(2), so the dialog reads this item's
        // values when it opens.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio331287_BasicTrackInfo(Audio331287 audio, AudioItem item) {
        outer = audio;
        this.item = item;
    }
}
