package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591651969_392fa9e5a9$19 implements Runnable {

	final Audioplayer_1591651969_392fa9e5a9 this$0;

	Audioplayer_1591651969_392fa9e5a9$19(
			Audioplayer_1591651969_392fa9e5a9 activity) {
		this.this$0 = activity;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
