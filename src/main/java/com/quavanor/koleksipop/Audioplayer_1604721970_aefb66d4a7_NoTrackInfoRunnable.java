/*
 * Shows the info dialog for a track that has no info to look up. It dismisses dialog 3, stops the
 * progress and clears the pending request first. It then takes title and description from the item
 * and empties artist, album, genre and comment. Finally it refreshes the fields, marks the info as
 * shown and opens dialog 2.
 */
package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_NoTrackInfoRunnable implements Runnable {
  final Audioplayer_1604721970_aefb66d4a7 outer;
  final AudioItem item;

  Audioplayer_1604721970_aefb66d4a7_NoTrackInfoRunnable(Audioplayer_1604721970_aefb66d4a7 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
    outer.clearTrackInfoRequest();
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.showDialog(2);
  }
}
