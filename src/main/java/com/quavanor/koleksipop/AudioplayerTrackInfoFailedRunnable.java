package com.quavanor.koleksipop;

import android.widget.Toast;

/**
 * Failure path: it shows no dialog 2 and leaves trackInfoShown and the track fields as they were.
 */
final class AudioplayerTrackInfoFailedRunnable implements Runnable {

    AudioplayerTrackInfoFailedRunnable(AudioplayerActivity activity) {
        this.outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        // Dialog 3 is removed first so the message is not hidden behind it.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final AudioplayerActivity outer;
}
