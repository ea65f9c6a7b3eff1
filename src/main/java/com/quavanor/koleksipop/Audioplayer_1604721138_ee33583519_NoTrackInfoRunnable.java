/*
 * Shows the track info dialog for an item without tag data. After removing dialog 3, stopping the
 * progress and clearing the request, it sets the title and description from the item, empties the
 * other four fields and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721138_ee33583519_NoTrackInfoRunnable implements Runnable {
  final AudioItem item;
  
  final Audioplayer_1604721138_ee33583519 outer;
  
  Audioplayer_1604721138_ee33583519_NoTrackInfoRunnable(Audioplayer_1604721138_ee33583519 activity, AudioItem item) {
    outer = activity;
    this.item = item;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
    outer.clearTrackInfoRequest();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
