/*
 * Runs when track info cannot be had. It removes dialog 3 and shows a long toast with the
 * unable-to-get-track-info message, leaving the player's details fields untouched.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721892_b8cae16ab7_TrackInfoFailedRunnable implements Runnable {

	final Audioplayer_1604721892_b8cae16ab7 outer;

	Audioplayer_1604721892_b8cae16ab7_TrackInfoFailedRunnable(
		Audioplayer_1604721892_b8cae16ab7 outer
	) {
		this.outer = outer;
	}


	@Override
	public final void run() {
		outer.removeDialog( 3 );
		Toast.makeText(
			outer,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}

}
