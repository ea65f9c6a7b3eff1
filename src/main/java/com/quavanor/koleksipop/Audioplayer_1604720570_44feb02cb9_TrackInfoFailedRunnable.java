/*
 * On a failed track-info lookup, removes dialog 3 and shows a long unable_to_get_track_info toast;
 * the player's track fields and trackInfoShown stay as they were.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604720570_44feb02cb9_TrackInfoFailedRunnable implements Runnable {
    @Override
    public final void run()
    {
        this.outer.removeDialog(3);
        Toast.makeText(
                this.outer,
                R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG
        ).show();
    }

    Audioplayer_1604720570_44feb02cb9_TrackInfoFailedRunnable(
            Audioplayer_1604720570_44feb02cb9 outer) {
        this.outer = outer;
    }

    final Audioplayer_1604720570_44feb02cb9 outer;

}
