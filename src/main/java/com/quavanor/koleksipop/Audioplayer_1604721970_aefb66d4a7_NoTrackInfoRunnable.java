package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1604721970_aefb66d4a7 this$0;
  final AudioItem val$item;

  Audioplayer_1604721970_aefb66d4a7_NoTrackInfoRunnable(Audioplayer_1604721970_aefb66d4a7 paramAudioplayer_1604721970_aefb66d4a7, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1604721970_aefb66d4a7;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    this$0.stopTrackInfoProgress();
    this$0.clearTrackInfoRequest();
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    this$0.refreshTrackInfo();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
