package com.jalranex.mkiapp.music;

final class Audioplayer_1591651969_392fa9e5a9$18 implements Runnable {

	final Audioplayer_1591651969_392fa9e5a9 this$0;
	final AudioItem audioItem;

	Audioplayer_1591651969_392fa9e5a9$18(Audioplayer_1591651969_392fa9e5a9 activity,
                                         AudioItem item) {
		this.this$0 = activity;
		this.audioItem = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audioplayer_1591651969_392fa9e5a9.access$5300(this.this$0);
		Audioplayer_1591651969_392fa9e5a9.access$5500(this.this$0);
		this.this$0.infoTitle = this.audioItem.title;
		this.this$0.infoArtist = "";

		this.this$0.infoAlbum = "";

		this.this$0.infoGenre = "";

		this.this$0.infoComment = "";

		this.this$0.infoLocation = this.audioItem.location;
		Audioplayer_1591651969_392fa9e5a9.access$5100(this.this$0);
		this.this$0.trackInfoShown = true;
		this.this$0.showDialog(2);
	}
}
