package com.jalranex.mkiapp.music;

/**
 * Listener bound to one AudioItem. Results are passed on to the outer activity.
 */
final class Audioplayer_1591652102_629f1dd080$16 implements AudioInfoLoader.AudioListener {
	final Audioplayer_1591652102_629f1dd080	this$0;
	final AudioItem	val$item;

	Audioplayer_1591652102_629f1dd080$16(Audioplayer_1591652102_629f1dd080 audioplayer_1591652102_629f1dd080, AudioItem audioItem) {
		this$0 = audioplayer_1591652102_629f1dd080; val$item = audioItem;
	}

	@Override
	public final void onResult(AudioInfo info) {
		Audioplayer_1591652102_629f1dd080.access$3300(this$0, val$item, info);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 record the message; all other codes are ignored.
		if (code == -3 || code == -1) {
			this$0.lastInfoError = message;
		}
	}
}
