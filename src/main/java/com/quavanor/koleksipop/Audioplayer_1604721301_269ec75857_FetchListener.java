/*
 * Routes a finished fetch for its item to onTrackFetched. It records the message in fetchError
 * only for the refused and I/O codes; other statuses change nothing.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721301_269ec75857_FetchListener implements Fetcher.FetchListener {
	final Audioplayer_1604721301_269ec75857 outer;
	final AudioItem item;

	Audioplayer_1604721301_269ec75857_FetchListener(Audioplayer_1604721301_269ec75857 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(FetchResult result) {
		outer.onTrackFetched(item, result);
	}

	@Override
	public final void onStatus(String message, int code) {
		if ((code == Fetcher.ERROR_REFUSED) ||
		    (code == Fetcher.ERROR_IO)) {
			outer.fetchError = message;
		}
	}
}
