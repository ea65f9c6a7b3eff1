/*
 * Ends a failed track-info lookup by removing dialog 3 and showing a long unable_to_get_track_info
 * toast, without touching the info fields.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604720714_e7a6a15a23_TrackInfoFailedRunnable implements Runnable
{
  final Audioplayer_1604720714_e7a6a15a23 outer;

  Audioplayer_1604720714_e7a6a15a23_TrackInfoFailedRunnable(Audioplayer_1604720714_e7a6a15a23 outer) {
    this.outer = outer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
