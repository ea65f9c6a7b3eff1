package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519_TrackInfoListener implements TrackInfoListener {
  final AudioItem val$item;
  
  final Audioplayer_1604721138_ee33583519 this$0;
  
  Audioplayer_1604721138_ee33583519_TrackInfoListener(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    this$0 = activity;
    val$item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    // The loading dialog is removed before the info dialog is shown.
    this$0.removeDialog(3);
    this$0.stopTrackInfoProgress();
    this$0.infoTitle = val$item.title;
    if (trackInfo != null) {
      this$0.infoArtist = trackInfo.artist;
      this$0.infoAlbum = trackInfo.album;
      this$0.infoGenre = trackInfo.genre;
    } else {
      // When no track info comes back, the fields are cleared so the dialog does not show values
      // from the previous track.
      this$0.infoAlbum = "";
      this$0.infoArtist = "";
      this$0.infoGenre = "";
    } 
    this$0.infoComment = "";
    this$0.infoDescription = val$item.description;
    this$0.refreshTrackInfo();
    // The flag is set before access$4700 and the dialog are shown.
    this$0.trackInfoShown = true;
    this$0.clearTrackInfoRequest();
    this$0.showDialog(2);
  }
}
