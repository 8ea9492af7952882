package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591652035_43b114fa7b$19
        implements Runnable {
    final Audioplayer_1591652035_43b114fa7b this$0;

    Audioplayer_1591652035_43b114fa7b$19(Audioplayer_1591652035_43b114fa7b player) {
        this$0 = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message is shown. A duration of 1 is Toast.LENGTH_LONG.
        this$0.removeDialog(3);
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
