/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info string; it has to run
 * on the UI thread, because it touches the activity's dialogs and creates a Toast.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591651969_392fa9e5a9$19 implements Runnable {

	final Audioplayer_1591651969_392fa9e5a9 owner;

	Audioplayer_1591651969_392fa9e5a9$19(
			Audioplayer_1591651969_392fa9e5a9 activity) {
		this.owner = activity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
