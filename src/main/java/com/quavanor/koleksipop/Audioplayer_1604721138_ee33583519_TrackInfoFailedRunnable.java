/*
 * On a failed lookup, removes dialog 3 and shows a long toast. The info fields and trackInfoShown
 * are untouched, and stopTrackInfoProgress is not called.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721138_ee33583519_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721138_ee33583519 outer;
  
  Audioplayer_1604721138_ee33583519_TrackInfoFailedRunnable(Audioplayer_1604721138_ee33583519 activity) {
    outer = activity;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
