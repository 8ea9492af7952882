/*
 * Opens the info dialog for one AudioItem with only its title and location, the artist, album,
 * genre and comment fields being blank. It does the same work as the null branch in
 * Audioplayer_1591651969_392fa9e5a9$17, except that cancelTrackLoad runs before the fields are
 * set.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591651969_392fa9e5a9$18 implements Runnable {

	final Audioplayer_1591651969_392fa9e5a9 owner;
	final AudioItem audioItem;

	Audioplayer_1591651969_392fa9e5a9$18(Audioplayer_1591651969_392fa9e5a9 activity,
                                         AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.clearTrackState();
		this.owner.cancelTrackLoad();
		this.owner.infoTitle = this.audioItem.title;
		this.owner.infoArtist = "";

		this.owner.infoAlbum = "";

		this.owner.infoGenre = "";

		this.owner.infoComment = "";

		this.owner.infoLocation = this.audioItem.location;
		this.owner.refreshTrackView();
		// trackInfoShown is set before dialog 2 is shown, as in the track info callback.
		this.owner.trackInfoShown = true;
		this.owner.showDialog(2);
	}
}
