/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast when the lookup fails. Neither
 * stopTrackInfoProgress nor clearTrackInfoRequest is called here.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721403_456cb10746_TrackInfoFailedRunnable
    implements Runnable {

  final Audioplayer_1604721403_456cb10746 outer;

  @Override
  public final void run() {

    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }

  Audioplayer_1604721403_456cb10746_TrackInfoFailedRunnable(Audioplayer_1604721403_456cb10746 activity) {
    outer = activity;
  }
}
