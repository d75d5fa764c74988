/*
 * Callback handed to a LiveStreamInfoTask for one Audio331280 item. Success shows the fetched info
 * for that item, and certain failures store the uri in lastBadHtml.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331280_StreamInfoCallback
  implements LiveStreamInfoTask.TrackCallback
{
  final Audio331280 owner;
  final AudioItem item;

  Audio331280_StreamInfoCallback(Audio331280 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfo(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String uri, int code)
  {
    // Only -3 and -1 store the text in lastBadHtml. -2 and every other code return without
    // changing anything.
    switch (code)
    {
    case -2:
    default:
      return;
    // -3 and -1 fall out of the switch and reach the store below.
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = uri;
  }
}
