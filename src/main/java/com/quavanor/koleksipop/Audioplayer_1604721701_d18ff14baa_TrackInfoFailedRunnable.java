/*
 * When the lookup fails, dialog 3 is removed and a long toast is shown; the info fields and
 * trackInfoShown stay as they were.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721701_d18ff14baa_TrackInfoFailedRunnable implements Runnable
{
	final Audioplayer_1604721701_d18ff14baa activity;

	Audioplayer_1604721701_d18ff14baa_TrackInfoFailedRunnable(final Audioplayer_1604721701_d18ff14baa activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
