/*
 * Reports a failed track info lookup: dialog 3 is removed and a long toast is shown, while the
 * track fields and trackInfoShown keep their values.
 */
package com.quavanor.koleksipop;

import android.widget.Toast;

final class Audioplayer_1604721301_269ec75857_TrackInfoFailedRunnable implements Runnable {
	final Audioplayer_1604721301_269ec75857 outer;

	Audioplayer_1604721301_269ec75857_TrackInfoFailedRunnable(Audioplayer_1604721301_269ec75857 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
