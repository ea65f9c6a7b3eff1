package com.quavanor.koleksipop;

final class Audioplayer_1604721403_456cb10746_NoTrackInfoRunnable
    implements Runnable {
  final Audioplayer_1604721403_456cb10746 this$0;

  final AudioItem val$audioItem;

  @Override
  public final void run() {

    // Same result as a null track info in the listener, except that access$4700 runs before the
    // fields are filled.
    this$0.removeDialog(3);
    this$0.stopTrackInfoProgress();
		this$0.clearTrackInfoRequest();
    this$0.infoTitle = val$audioItem.title;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoYear = "";
    this$0.infoComment = "";
    this$0.infoDescription = val$audioItem.description;
    this$0.refreshTrackInfo();
    // Flag set before showing dialog 2, as in the listener path.
    this$0.trackInfoShown = true;
    this$0.showDialog(2);
  }

  Audioplayer_1604721403_456cb10746_NoTrackInfoRunnable(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}
