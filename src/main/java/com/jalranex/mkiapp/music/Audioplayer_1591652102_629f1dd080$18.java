package com.jalranex.mkiapp.music;

/**
 * Fallback when no track info is available: only the title and path come from the item.
 */
final class Audioplayer_1591652102_629f1dd080$18 implements Runnable {
	final Audioplayer_1591652102_629f1dd080	this$0;
	final AudioItem	val$item;

	Audioplayer_1591652102_629f1dd080$18(Audioplayer_1591652102_629f1dd080 audioplayer_1591652102_629f1dd080, AudioItem audioItem) {
		this$0 = audioplayer_1591652102_629f1dd080;
		val$item = audioItem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audioplayer_1591652102_629f1dd080.access$5300(this$0);
		// This is called before the fields are filled and infoReady is set, the reverse of $17.
		Audioplayer_1591652102_629f1dd080.access$5500(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoPath = val$item.path;
		Audioplayer_1591652102_629f1dd080.access$5100(this$0);
		this$0.infoReady = true;
		this$0.showDialog(2);
	}
}
