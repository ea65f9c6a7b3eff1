/*
 * Copies a lookup result for one item into the activity's info fields. It then refreshes them,
 * sets trackInfoShown, clears the pending request and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721701_d18ff14baa_TrackInfoListener implements TrackInfoListener
{
	final Audioplayer_1604721701_d18ff14baa activity;
	final AudioItem item;

	Audioplayer_1604721701_d18ff14baa_TrackInfoListener(final Audioplayer_1604721701_d18ff14baa activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoProgress();
		this.activity.infoTitle = this.item.title;
		// A null result leaves artist, album and genre empty. Title and location come from the
		// item either way, and comment is always empty.
		if (trackInfo != null) {
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}
		else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.url;
		this.activity.refreshTrackInfo();
		this.activity.trackInfoShown = true;
		this.activity.clearTrackInfoRequest();
		this.activity.showDialog(2);
	}
}
