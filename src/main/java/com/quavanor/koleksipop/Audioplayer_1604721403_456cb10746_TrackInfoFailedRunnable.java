package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721403_456cb10746_TrackInfoFailedRunnable
    implements Runnable {

  final Audioplayer_1604721403_456cb10746 this$0;

  @Override
  public final void run() {

    // Closes dialog 3 and shows a long toast; no info dialog follows.
    this$0.removeDialog(3);
    // Passing 1 shows the toast for the long duration.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }

  Audioplayer_1604721403_456cb10746_TrackInfoFailedRunnable(Audioplayer_1604721403_456cb10746 activity) {
    this$0 = activity;
  }
}
