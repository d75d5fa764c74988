/*
 * Runnable for Audio331280 that ends a lookup without tags: it closes the progress dialog, forgets
 * the pending task and item, and opens the info dialog from the item's title and description only.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331280_BasicTrackInfo
  implements Runnable
{
  /**
   * The screen whose package-private fields and dialogs this drives.
   */
  final Audio331280 owner;
  final AudioItem item;

  Audio331280_BasicTrackInfo(Audio331280 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // This fallback shows only the title and description. Blanking the tag fields keeps values
    // from an earlier track out of dialog 2.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.clearTrackInfoItem();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    // Raised after the fields are written, just before the dialog opens.
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
