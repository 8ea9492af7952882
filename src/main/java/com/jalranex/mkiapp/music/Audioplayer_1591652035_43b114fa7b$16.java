/*
 * Listener that passes a resolved result for its item to the owner's onTrackInfoResult and stores
 * the text of messages with code -3 or -1 as the owner's errorMessage.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$16 implements AudioResolver.AudioListener {
        final Audioplayer_1591652035_43b114fa7b owner;
        final AudioItem item;

        Audioplayer_1591652035_43b114fa7b$16(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
            owner = player;
            item = audioitem;
        }

        @Override
        public final void onResolved(AudioResult audioresult)
        {
            owner.onTrackInfoResult(item, audioresult);
        }

        @Override
        public final void onMessage(String message, int code)
        {
            // Any other code is ignored and leaves errorMessage as it was.
            if (code == -3 || code == -1)
                owner.errorMessage = message;
        }
    }
