package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721138_ee33583519_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721138_ee33583519 this$0;
  
  Audioplayer_1604721138_ee33583519_TrackInfoFailedRunnable(Audioplayer_1604721138_ee33583519 activity) {
    this$0 = activity;
  }
  
  @Override
  public final void run() {
    // Closes the loading dialog and shows a long toast, since Toast.LENGTH_LONG is 1.
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
