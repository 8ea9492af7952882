/*
 * Receives track info for one AudioItem and fills the owner's info fields for display. Artist,
 * album and genre come from trackInfo when it is present and are blanked when it is null; the
 * title and location always come from the item. Both paths then refresh the view, mark the info as
 * shown, cancel the pending track load, and replace dialog 3 with dialog 2.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591651969_392fa9e5a9$17 implements InfoCallback {

	final AudioItem audioItem;
	final Audioplayer_1591651969_392fa9e5a9 owner;

	Audioplayer_1591651969_392fa9e5a9$17(Audioplayer_1591651969_392fa9e5a9 activity,
                                         AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed and the old track state cleared before any new field is set, so no
		// earlier values remain.
		this.owner.removeDialog(3);
		this.owner.clearTrackState();
		this.owner.infoTitle = this.audioItem.title;
		if (trackInfo != null) {
			this.owner.infoArtist = trackInfo.artist;
			this.owner.infoAlbum = trackInfo.album;
			this.owner.infoGenre = trackInfo.genre;

			// The comment is blank on both paths; trackInfo supplies only artist, album and genre.
			this.owner.infoComment = "";

			this.owner.infoLocation = this.audioItem.location;
			this.owner.refreshTrackView();
			this.owner.trackInfoShown = true;
			this.owner.cancelTrackLoad();
			this.owner.showDialog(2);
		} else {
			this.owner.infoArtist = "";
			this.owner.infoAlbum = "";
			this.owner.infoGenre = "";
			this.owner.infoComment = "";
			this.owner.infoLocation = this.audioItem.location;
			this.owner.refreshTrackView();
			this.owner.trackInfoShown = true;
			this.owner.cancelTrackLoad();
			this.owner.showDialog(2);
		}
	}
}
