/*
 * Bridges AudioResolver callbacks to one player, holding the player and item given at
 * construction; status messages are not shown but kept in the player's errorMessage field.
 */
package com.jalranex.mkiapp.music;

/**
 * Listener bound to one item. Results are forwarded to onTrackInfoResult together with that item.
 */
final class Audioplayer_1591650682_fd139c83c9$16 implements AudioResolver.AudioListener
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$16(Audioplayer_1591650682_fd139c83c9 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        owner.onTrackInfoResult(item, audioresult);
    }

    @Override
    public final void onStatus(String message, int code)
    {
        // Only codes -3 and -1 store the message; every other code is dropped.
        if (code == -3 || code == -1)
            owner.errorMessage = message;
    }
}
