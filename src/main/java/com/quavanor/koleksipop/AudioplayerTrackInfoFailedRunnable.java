package com.quavanor.koleksipop;

import android.widget.Toast;

final class AudioplayerTrackInfoFailedRunnable implements Runnable {

    AudioplayerTrackInfoFailedRunnable(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed first so the message is not hidden
        // behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
    }

    final AudioplayerActivity outer;
}
