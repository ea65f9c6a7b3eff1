package com.quavanor.koleksipop;

import android.widget.Toast;

final class  Audioplayer_1604721970_aefb66d4a7_TrackInfoFailedRunnable implements Runnable {
  final Audioplayer_1604721970_aefb66d4a7 this$0;

  Audioplayer_1604721970_aefb66d4a7_TrackInfoFailedRunnable(Audioplayer_1604721970_aefb66d4a7 paramAudioplayer_1604721970_aefb66d4a7)
  {
    this$0 = paramAudioplayer_1604721970_aefb66d4a7;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
