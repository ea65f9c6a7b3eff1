package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721551_b1fdedc8c3_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721551_b1fdedc8c3 this$0;

  Audioplayer_1604721551_b1fdedc8c3_TrackInfoFailedRunnable(Audioplayer_1604721551_b1fdedc8c3 this$0) {
    this.this$0 = this$0;
  }

  @Override
  public final void run() {
    this.this$0.removeDialog(3);
    // The value 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
