package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519_NoTrackInfoRunnable implements Runnable {
  final AudioItem val$item;
  
  final Audioplayer_1604721138_ee33583519 this$0;
  
  Audioplayer_1604721138_ee33583519_NoTrackInfoRunnable(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.stopTrackInfoProgress();
    this$0.clearTrackInfoRequest();
    this$0.infoTitle = val$item.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    this$0.refreshTrackInfo();
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }
}
