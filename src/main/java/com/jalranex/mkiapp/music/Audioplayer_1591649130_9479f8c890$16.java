/*
 * Passes the outcome of a track info lookup for one AudioItem back to the outer activity: a result
 * goes to onTrackInfoResult together with the item, and an error at most records its message.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649130_9479f8c890$16 implements TrackInfoLoader.AudioListener {
	
	final Audioplayer_1591649130_9479f8c890 outer;
    final AudioItem item;


	Audioplayer_1591649130_9479f8c890$16 (Audioplayer_1591649130_9479f8c890 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	}
	@Override
	public final void onResult(final AudioResult result) {
	    outer.onTrackInfoResult(item, result);
	}
	@Override
	public final void onError(final String message, final int error_code) {
	    // Any other error code falls through with no effect, leaving errorMessage as it was.
	    switch (error_code) {
	        case -3:
	        case -1:
	            // Keep the message for these error codes only
	            outer.errorMessage = message;
	            break;
	    }
	}
}
