/*
 * Removes dialog 3 and shows a long toast with the unable_to_get_track_info string, using the
 * owner as the Context.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591649648_f9fe123dd4$19 implements Runnable
{
    final Audioplayer_1591649648_f9fe123dd4 owner;
    
    Audioplayer_1591649648_f9fe123dd4$19(final Audioplayer_1591649648_f9fe123dd4 owner) {
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
