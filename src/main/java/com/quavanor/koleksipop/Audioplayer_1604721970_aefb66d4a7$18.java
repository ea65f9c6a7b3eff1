package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7$18 implements Runnable {
  final Audioplayer_1604721970_aefb66d4a7 this$0;
  final AudioItem val$item;

  Audioplayer_1604721970_aefb66d4a7$18(Audioplayer_1604721970_aefb66d4a7 paramAudioplayer_1604721970_aefb66d4a7, AudioItem paramAudioItem)
  {
    this$0 = paramAudioplayer_1604721970_aefb66d4a7;
    val$item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audioplayer_1604721970_aefb66d4a7.access$4500(this$0);
    Audioplayer_1604721970_aefb66d4a7.access$4700(this$0);
    this$0.trackTitle = val$item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackGenre = "";
    this$0.trackComment = "";
    this$0.trackDescription = val$item.description;
    Audioplayer_1604721970_aefb66d4a7.access$4300(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
