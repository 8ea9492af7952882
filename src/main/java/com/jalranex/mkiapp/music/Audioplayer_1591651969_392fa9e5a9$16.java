/*
 * Listens for the audio request made for one AudioItem: a result is handed to the owner's
 * onTrackInfoResult along with that item. Error codes -1 and -3 store the message in the owner's
 * audioErrorMessage, and any other code is ignored.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591651969_392fa9e5a9$16 implements AudioRequest.AudioListener {

	final Audioplayer_1591651969_392fa9e5a9 owner;
	final AudioItem audioItem;

	Audioplayer_1591651969_392fa9e5a9$16(Audioplayer_1591651969_392fa9e5a9 activity,
                                         AudioItem item) {
		this.owner = activity;
		this.audioItem = item;
	}

	@Override
	public final void onAudioResult(AudioResult result) {
		this.owner.onTrackInfoResult(this.audioItem, result);
	}

	@Override
	public final void onAudioError(String message, int code) {
		switch (code) {
			// Both cases fall through to the assignment, and then to the default return.
			case -1:
			case -3:
				this.owner.audioErrorMessage = message;
			default:
				return;
		}
	}
}
