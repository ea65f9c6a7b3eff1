package com.quavanor.koleksipop;

final class Audioplayer_1604721301_269ec75857_FetchListener implements Fetcher.FetchListener {
	final Audioplayer_1604721301_269ec75857 outer;
	final AudioItem item;

	Audioplayer_1604721301_269ec75857_FetchListener(Audioplayer_1604721301_269ec75857 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult errorDetail) {
		outer.onTrackFetched(item, errorDetail);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only status codes -3 and -1 record the message; all other codes are ignored.
		if ((i == -3) ||
		    (i == -1)) {
			outer.fetchError = s;
		}
	}
}
