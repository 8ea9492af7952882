package com.jalranex.mkiapp.music;

final class Audioplayer_1591652102_629f1dd080$17 implements InfoCallback {
	final Audioplayer_1591652102_629f1dd080	this$0;
	final AudioItem	val$item;

	Audioplayer_1591652102_629f1dd080$17(Audioplayer_1591652102_629f1dd080 audioplayer_1591652102_629f1dd080, AudioItem audioItem) {
		this$0 = audioplayer_1591652102_629f1dd080; val$item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		Audioplayer_1591652102_629f1dd080.access$5300(this$0);
		this$0.infoTitle = val$item.title;
		// A null info leaves artist, album and genre empty rather than null.
		if (info != null) {
			this$0.infoArtist = info.artist;
			this$0.infoAlbum = info.album;
			this$0.infoGenre = info.genre;
		} else {
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1591652102_629f1dd080.access$5100(this$0);
		this$0.infoReady = true;
		// This runs after infoReady is set, whereas $18 calls it before filling the fields.
		Audioplayer_1591652102_629f1dd080.access$5500(this$0);
		this$0.showDialog(2);
	}
}
