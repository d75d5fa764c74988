package com.lorvovo.ayo.nanonano;

final class Audio331276_StreamInfoCallback
  implements LiveStreamInfoTask.TrackCallback
{
  final Audio331276 owner;
  final AudioItem item;

  Audio331276_StreamInfoCallback(Audio331276 paramAudio331276, AudioItem paramAudioItem)
  {
    this.owner = paramAudio331276;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfo(ShoutcastInfo paramShoutcastInfo)
  {
    this.owner.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only error codes -3 and -1 store the text in lastBadHtml; any other code returns without
    // changing anything.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = paramString;
  }
}
