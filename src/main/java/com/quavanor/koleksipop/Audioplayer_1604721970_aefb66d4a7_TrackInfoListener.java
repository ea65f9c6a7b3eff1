/*
 * Fills the player's track fields from a finished lookup. It dismisses dialog 3 and stops the
 * progress. The title and description always come from the item, and the comment is always set
 * empty. Artist, album and genre come from the TrackInfo, or are set empty when it is null. The
 * fields are refreshed before clearTrackInfoRequest runs and dialog 2 is shown.
 */
package com.quavanor.koleksipop;

final class  Audioplayer_1604721970_aefb66d4a7_TrackInfoListener implements TrackInfoListener {
  final Audioplayer_1604721970_aefb66d4a7 outer;
  final AudioItem item;

  Audioplayer_1604721970_aefb66d4a7_TrackInfoListener(Audioplayer_1604721970_aefb66d4a7 activity, AudioItem audioItem)
  {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.stopTrackInfoProgress();
    outer.trackTitle = item.title;
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackGenre = trackInfo.genre;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackGenre = "";
    }
    outer.trackComment = "";
    outer.trackDescription = item.description;
    outer.refreshTrackInfo();
    outer.trackInfoShown = true;
    outer.clearTrackInfoRequest();
    outer.showDialog(2);
  }
}
