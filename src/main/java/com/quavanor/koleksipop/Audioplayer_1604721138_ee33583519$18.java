package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519$18 implements Runnable {
  final AudioItem val$item;
  
  final Audioplayer_1604721138_ee33583519 this$0;
  
  Audioplayer_1604721138_ee33583519$18(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    Audioplayer_1604721138_ee33583519.access$4500(this$0);
    Audioplayer_1604721138_ee33583519.access$4700(this$0);
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    Audioplayer_1604721138_ee33583519.access$4300(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }
}
