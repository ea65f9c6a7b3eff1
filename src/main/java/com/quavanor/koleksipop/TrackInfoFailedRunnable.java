/*
 * Removes dialog 3 from the player and shows a long toast saying the track info could not be
 * obtained.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable
{
    TrackInfoFailedRunnable(final Audioplayer_1604721799_c621a283d2 audioplayer)
    {
        outer = audioplayer;
    }
    
    public final void run()
    {
        outer.removeDialog(3);
        // The player itself serves as the toast's Context.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    
    private final Audioplayer_1604721799_c621a283d2 outer;
}
