/*
 * Runs when track info cannot be fetched: closes dialog 3 and shows a long toast saying the track
 * info could not be obtained.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591650682_fd139c83c9$19
    implements Runnable
{

    final Audioplayer_1591650682_fd139c83c9 owner;

    Audioplayer_1591650682_fd139c83c9$19(Audioplayer_1591650682_fd139c83c9 player)
    {
        owner = player;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
