/*
 * Runs when the info lookup fails: it removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message, leaving the track fields untouched.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class  Audioplayer_1604721970_aefb66d4a7_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721970_aefb66d4a7 outer;

  Audioplayer_1604721970_aefb66d4a7_TrackInfoFailedRunnable(Audioplayer_1604721970_aefb66d4a7 activity)
  {
    outer = activity;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
