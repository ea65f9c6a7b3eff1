/*
 * Links a fetch for one item back to the activity. Results go to onTrackFetched, and statuses with
 * the refused or I/O code store their message in fetchError, replacing any earlier message.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721701_d18ff14baa_FetchListener implements Fetcher.FetchListener
{
	final Audioplayer_1604721701_d18ff14baa activity;
	final AudioItem item;

	Audioplayer_1604721701_d18ff14baa_FetchListener(final Audioplayer_1604721701_d18ff14baa activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onResult(final FetchResult fetchResult) {
		this.activity.onTrackFetched(this.item, fetchResult);
	}

	@Override
	public final void onStatus(final String message, final int code) {
		// Other codes are ignored; only these overwrite fetchError.
		if (code == Fetcher.ERROR_REFUSED || code == Fetcher.ERROR_IO) {
			this.activity.fetchError = message;
		}
	}
}
