package com.quavanor.koleksipop;

final class Audioplayer_1604721551_b1fdedc8c3_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1604721551_b1fdedc8c3 this$0;

  final AudioItem val$item;

  Audioplayer_1604721551_b1fdedc8c3_NoTrackInfoRunnable(Audioplayer_1604721551_b1fdedc8c3 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void run() {
    // This is the fallback when no track info is fetched: it builds the same dialog with only the
    // title and location filled in.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoProgress();
    this.this$0.clearTrackInfoRequest();
    this.this$0.trackTitle = this.val$item.title;
    this.this$0.trackArtist = "";
    this.this$0.trackAlbum = "";
    this.this$0.trackGenre = "";
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$item.url;
    this.this$0.refreshTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.showDialog(2);
  }
}
