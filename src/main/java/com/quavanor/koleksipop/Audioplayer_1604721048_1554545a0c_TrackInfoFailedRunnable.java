/*
 * Handles a failed track info lookup by removing dialog 3 and showing a long toast with the
 * unable_to_get_track_info string; no info field or flag is changed.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721048_1554545a0c_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1604721048_1554545a0c activity;

    Audioplayer_1604721048_1554545a0c_TrackInfoFailedRunnable(Audioplayer_1604721048_1554545a0c activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
