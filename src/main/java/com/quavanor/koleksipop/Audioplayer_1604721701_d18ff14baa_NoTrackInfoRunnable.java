/*
 * Opens the info dialog for an item with no tag data. It removes dialog 3, stops the progress and
 * clears the request. It then sets the title and location from the item, empties artist, album,
 * genre and comment, refreshes the fields, sets trackInfoShown and shows dialog 2.
 */
package com.quavanor.koleksipop;

final class Audioplayer_1604721701_d18ff14baa_NoTrackInfoRunnable implements Runnable
{
	final Audioplayer_1604721701_d18ff14baa activity;
	final AudioItem item;

	Audioplayer_1604721701_d18ff14baa_NoTrackInfoRunnable(final Audioplayer_1604721701_d18ff14baa activity, final AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.stopTrackInfoProgress();
		this.activity.clearTrackInfoRequest();
		this.activity.infoTitle = this.item.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoLocation = this.item.url;
		this.activity.refreshTrackInfo();
		this.activity.trackInfoShown = true;
		this.activity.showDialog(2);
	}
}
