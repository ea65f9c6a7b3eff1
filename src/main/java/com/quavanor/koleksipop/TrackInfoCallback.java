/*
 * Fills in the activity's track-info fields once a lookup finishes. Title and description always
 * come from the AudioItem, while artist, album and year come from the TrackInfo. It then refreshes
 * the display, marks the info as shown and swaps dialog 3 for dialog 2.
 */
package com.quavanor.koleksipop;

final class TrackInfoCallback implements TrackInfoListener {
  final Audioplayer_1604720405_e4204e3ad6 activity;
  final AudioItem item;
  
  TrackInfoCallback(Audioplayer_1604720405_e4204e3ad6 activity,
    AudioItem item) {
    
    this.activity = activity;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    final Audioplayer_1604720405_e4204e3ad6 ap = this.activity;
    ap.removeDialog(3);

    ap.stopTrackInfoProgress();
    
    ap.trackTitle = item.title;
    // A null trackInfo leaves artist, album and year empty, which is the same result
    // TrackInfoDefaultsRunnable gives.
    if (trackInfo != null) {
      ap.trackArtist = trackInfo.artist;
      ap.trackAlbum = trackInfo.album;
      ap.trackYear = trackInfo.year;
    }
    else {
      ap.trackArtist = "";
      ap.trackAlbum = "";
      ap.trackYear = "";
    }
    ap.trackComment = "";
    ap.trackDescription = item.description;

    ap.refreshTrackInfo();
    ap.trackInfoShown = true;
    // Fetching is cancelled only after trackInfoShown is set, unlike the defaults runnable, which
    // cancels first.
    ap.clearTrackInfoRequest();
    ap.showDialog(2);
  }
}
