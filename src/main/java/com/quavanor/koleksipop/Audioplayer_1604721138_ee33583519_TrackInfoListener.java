/*
 * Copies tag data for one item into the activity's info fields, with the title and description
 * always taken from the item. It then pushes the fields out via refreshTrackInfo and shows dialog
 * 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519_TrackInfoListener implements TrackInfoListener {
  final AudioItem item;
  
  final Audioplayer_1604721138_ee33583519 outer;
  
  Audioplayer_1604721138_ee33583519_TrackInfoListener(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
    outer.infoTitle = item.title;
    // With a null trackInfo, artist, album and genre become empty strings, so the result matches
    // the no-info runnable's fields.
    if (trackInfo != null) {
      outer.infoArtist = trackInfo.artist;
      outer.infoAlbum = trackInfo.album;
      outer.infoGenre = trackInfo.genre;
    } else {
      outer.infoAlbum = "";
      outer.infoArtist = "";
      outer.infoGenre = "";
    } 
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.refreshTrackInfo();
    // The flag is set before clearTrackInfoRequest() and the dialog are shown.
    outer.trackInfoShown = true;
    outer.clearTrackInfoRequest();
    outer.showDialog(2);
  }
}
