/*
 * Opens Audio517238's dialog 2 for an item that has no tags. It closes dialog 3 and drops the
 * pending task and item. It then copies the title and description from the item and blanks the
 * other fields.
 */
package com.lorvovo.ayo.nanonano;

final class Audio517238_BasicTrackInfo implements Runnable {
    final Audio517238 audio;
    /**
     * Only the title and description are read from this item.
     */
    final AudioItem item;

    Audio517238_BasicTrackInfo(Audio517238 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same result as a null-tags read, but the item is cleared here before the fields are filled,
        // not after.
        this.audio.removeDialog(3);
        this.audio.clearTrackInfoTask();
        this.audio.clearTrackInfoItem();
        this.audio.trackInfoTitle = this.item.title;
        // Blanked so values from an earlier track do not show.
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.resetTrackInfoScroll();
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
