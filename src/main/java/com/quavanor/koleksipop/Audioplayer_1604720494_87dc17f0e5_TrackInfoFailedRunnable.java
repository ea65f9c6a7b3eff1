/*
 * Handles a failed track-info lookup for this album by removing dialog 3 and showing a long
 * unable_to_get_track_info toast, leaving the track fields unchanged.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604720494_87dc17f0e5_TrackInfoFailedRunnable implements Runnable {
    final Audioplayer_1604720494_87dc17f0e5 outer;

    Audioplayer_1604720494_87dc17f0e5_TrackInfoFailedRunnable(Audioplayer_1604720494_87dc17f0e5 audioplayer) {
        this.outer = audioplayer;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
