package com.lorvovo.ayo.nanonano;

final class Audio331280_StreamInfoCallback
  implements LiveStreamInfoTask.TrackCallback
{
  final Audio331280 owner;
  final AudioItem item;

  Audio331280_StreamInfoCallback(Audio331280 paramAudio331280, AudioItem paramAudioItem)
  {
    this.owner = paramAudio331280;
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
    // Only -3 and -1 store the text in lastBadHtml. -2 and every other code return without
    // changing anything.
    switch (paramInt)
    {
    case -2:
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = paramString;
  }
}
