/*
 * Shows track info without any lookup result. Only the AudioItem's title and description are used,
 * and every other field is blanked. The pending request is cleared before the fields are filled
 * in, then dialog 3 gives way to dialog 2.
 */
package com.quavanor.koleksipop;

final class TrackInfoDefaultsRunnable implements Runnable {
  final Audioplayer_1604720405_e4204e3ad6 activity;
  final AudioItem item;
  
  TrackInfoDefaultsRunnable(Audioplayer_1604720405_e4204e3ad6 activity,
    AudioItem item) {
    
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {
    final Audioplayer_1604720405_e4204e3ad6 ap = this.activity;
    ap.removeDialog(3);

    ap.stopTrackInfoProgress();
    // The request is dropped first, so no lookup result that arrives later can overwrite these
    // defaults.
    ap.clearTrackInfoRequest();

    ap.trackTitle = item.title;
    ap.trackArtist = "";
    ap.trackAlbum = "";
    ap.trackYear = "";
    ap.trackComment = "";
    ap.trackDescription = item.description;
    ap.refreshTrackInfo();
    ap.trackInfoShown = true;
    ap.showDialog(2);
  }
}
