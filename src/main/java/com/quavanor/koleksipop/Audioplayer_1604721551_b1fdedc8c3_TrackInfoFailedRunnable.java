/*
 * On a failed lookup, dialog 3 is removed and a long toast with unable_to_get_track_info is shown;
 * no track field is changed.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721551_b1fdedc8c3_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721551_b1fdedc8c3 outer;

  Audioplayer_1604721551_b1fdedc8c3_TrackInfoFailedRunnable(Audioplayer_1604721551_b1fdedc8c3 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
