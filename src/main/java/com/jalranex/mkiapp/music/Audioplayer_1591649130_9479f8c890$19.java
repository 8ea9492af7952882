/*
 * Closes dialog 3 and shows a long toast saying the track info could not be obtained.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591649130_9479f8c890$19 implements Runnable {
	final Audioplayer_1591649130_9479f8c890 outer;
	Audioplayer_1591649130_9479f8c890$19 (Audioplayer_1591649130_9479f8c890 outer) {
	    this.outer = outer;
	}
	@Override
	public final void run() {
	    outer.removeDialog(3);
	    // outer serves as the Context for the toast, and the text comes from a string resource.
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
