package com.quavanor.koleksipop;

final class Audioplayer_1604721551_b1fdedc8c3_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1604721551_b1fdedc8c3 this$0;

  final AudioItem val$item;

  Audioplayer_1604721551_b1fdedc8c3_TrackInfoListener(Audioplayer_1604721551_b1fdedc8c3 this$0, AudioItem item) {
    this.this$0 = this$0;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // Dialog 3 is removed first so it is not still showing when dialog 2 opens.
    this.this$0.removeDialog(3);
    this.this$0.stopTrackInfoProgress();
    this.this$0.trackTitle = this.val$item.title;
    // When no track info arrives, the fields are set to empty strings rather than null, so later
    // code does not need null checks.
    if (trackInfo != null) {
      this.this$0.trackArtist = trackInfo.artist;
      this.this$0.trackAlbum = trackInfo.album;
      this.this$0.trackGenre = trackInfo.genre;
    } else {
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
    } 
    this.this$0.trackComment = "";
    this.this$0.trackLocation = this.val$item.url;
    this.this$0.refreshTrackInfo();
    this.this$0.trackInfoShown = true;
    this.this$0.clearTrackInfoRequest();
    this.this$0.showDialog(2);
  }
}
