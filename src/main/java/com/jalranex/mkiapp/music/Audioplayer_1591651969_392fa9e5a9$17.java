package com.jalranex.mkiapp.music;

final class Audioplayer_1591651969_392fa9e5a9$17 implements InfoCallback {

	final AudioItem audioItem;
	final Audioplayer_1591651969_392fa9e5a9 this$0;

	Audioplayer_1591651969_392fa9e5a9$17(Audioplayer_1591651969_392fa9e5a9 activity,
                                         AudioItem item) {
		this.this$0 = activity;
		this.audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.this$0.removeDialog(3);
		Audioplayer_1591651969_392fa9e5a9.access$5300(this.this$0);
		this.this$0.infoTitle = this.audioItem.title;
		Audioplayer_1591651969_392fa9e5a9 activity;
		if (trackInfo != null) {
			activity = this.this$0;
			activity.infoArtist = trackInfo.artist;

			activity = this.this$0;
			activity.infoAlbum = trackInfo.album;

			activity = this.this$0;
			activity.infoGenre = trackInfo.genre;

			this.this$0.infoComment = "";

			this.this$0.infoLocation = this.audioItem.location;
			Audioplayer_1591651969_392fa9e5a9.access$5100(this.this$0);
			// Set before showDialog so the flag is already true when the dialog is built.
			this.this$0.trackInfoShown = true;
			Audioplayer_1591651969_392fa9e5a9.access$5500(this.this$0);
			this.this$0.showDialog(2);
		} else {
			activity = this.this$0;
			activity.infoArtist = "";
			activity = this.this$0;
			activity.infoAlbum = "";
			activity = this.this$0;
			activity.infoGenre = "";
			this.this$0.infoComment = "";
			this.this$0.infoLocation = this.audioItem.location;
			Audioplayer_1591651969_392fa9e5a9.access$5100(this.this$0);
			this.this$0.trackInfoShown = true;
			Audioplayer_1591651969_392fa9e5a9.access$5500(this.this$0);
			this.this$0.showDialog(2);
		}
	}
}
