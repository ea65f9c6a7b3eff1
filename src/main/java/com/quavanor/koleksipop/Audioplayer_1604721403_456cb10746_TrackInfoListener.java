package com.quavanor.koleksipop;

final class Audioplayer_1604721403_456cb10746_TrackInfoListener implements
    TrackInfoListener {
  final Audioplayer_1604721403_456cb10746 this$0;

  final AudioItem val$audioItem;

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {

    // Dialog 3 is dismissed before the info dialog 2 is shown.
    this$0.removeDialog(3);
		this$0.stopTrackInfoProgress();
    // Title and description always come from the item; a null track info only blanks artist, album
    // and year.
    this$0.infoTitle = val$audioItem.title;
    if (trackinfo != null) {
      this$0.infoArtist = trackinfo.artist;
      this$0.infoAlbum = trackinfo.album;
      this$0.infoYear = trackinfo.year;
    } else {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoYear = "";
    }
    this$0.infoComment = "";
    this$0.infoDescription = val$audioItem.description;
    this$0.refreshTrackInfo();
    // Set before showDialog so building dialog 2 sees the info as ready.
    this$0.trackInfoShown = true;
		this$0.clearTrackInfoRequest();
    this$0.showDialog(2);
  }

  Audioplayer_1604721403_456cb10746_TrackInfoListener(Audioplayer_1604721403_456cb10746 activity, AudioItem audioitem) {
    this$0 = activity;
    val$audioItem = audioitem;
  }
}
