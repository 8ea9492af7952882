/*
 * Runnable that ends a track-info request by removing dialog 3 and showing a long toast saying
 * track info could not be fetched, with the owner as the toast context.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591652035_43b114fa7b$19
        implements Runnable {
    final Audioplayer_1591652035_43b114fa7b owner;

    Audioplayer_1591652035_43b114fa7b$19(Audioplayer_1591652035_43b114fa7b player) {
        owner = player;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed before the message is shown.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
