/*
 * TagListener for one Audio331280 item: once tags are read, it copies them, together with the
 * item's title and description, into the screen's fields and opens the info dialog.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331280_TrackTagsListener
  implements TagListener
{
  final Audio331280 owner;
  final AudioItem item;

  Audio331280_TrackTagsListener(Audio331280 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackTags(TrackTags tags)
  {
    // Dismisses dialog 3 and forgets the info task before the fields are filled and track info
    // dialog 2 is shown.
    this.owner.removeDialog(3);
    this.owner.clearTrackInfoTask();
    this.owner.trackInfoTitle = this.item.title;
    // Null tags leave artist, album and year as empty strings, never null.
    if (tags != null)
    {
      // Values are copied as given, so a null year inside non-null tags stays null.
      this.owner.trackInfoArtist = tags.artist;
      this.owner.trackInfoAlbum = tags.album;
      this.owner.trackInfoYear = tags.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Tags carry no stream status, so this field is always blank on this path.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.resetTrackInfoScroll();
    this.owner.showingTrackInfo = true;
    // The item is forgotten only once the fields are filled.
    this.owner.clearTrackInfoItem();
    this.owner.showDialog(2);
  }
}
