package com.jalranex.mkiapp.music;

import android.widget.Toast;

/**
 * Failure path: no info dialog is shown.
 */
final class Audioplayer_1591652102_629f1dd080$19 implements Runnable {
	final Audioplayer_1591652102_629f1dd080	this$0;

	Audioplayer_1591652102_629f1dd080$19(Audioplayer_1591652102_629f1dd080 audioplayer_1591652102_629f1dd080) {
		this$0 = audioplayer_1591652102_629f1dd080;
	}

	@Override
	public final void run() {
		// Dialog 3 is dismissed before the toast so it does not stay open.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
