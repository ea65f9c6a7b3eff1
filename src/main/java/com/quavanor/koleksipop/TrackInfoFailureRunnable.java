/*
 * Handles a failed track-info lookup by removing dialog 3 and showing a long toast.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
  final Audioplayer_1604720405_e4204e3ad6 activity;
  
  TrackInfoFailureRunnable(Audioplayer_1604720405_e4204e3ad6 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    final Audioplayer_1604720405_e4204e3ad6 ap = this.activity;

    // Unlike the other two track-info handlers, this one does not stop the progress indicator,
    // clear the request or touch the track fields.
    ap.removeDialog(3);
    Toast.makeText(ap, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
