/*
 * LiveStreamInfoTask callback for one Audio331276 item. Fetched info goes with the item to
 * showTrackInfo, and some failures record the uri in lastBadHtml.
 */
package com.lorvovo.ayo.nanonano;

final class Audio331276_StreamInfoCallback
  implements LiveStreamInfoTask.TrackCallback
{
  final Audio331276 owner;
  final AudioItem item;

  Audio331276_StreamInfoCallback(Audio331276 owner, AudioItem item)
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
    // Only error codes -3 and -1 store the text in lastBadHtml; any other code returns without
    // changing anything.
    switch (code)
    {
    default:
      return;
    // Both cases fall out of the switch to the store below.
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = uri;
  }
}
