package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$16 implements AudioResolver.AudioListener {
        final Audioplayer_1591652035_43b114fa7b this$0;
        final AudioItem val$item;

        Audioplayer_1591652035_43b114fa7b$16(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
            this$0 = player;
            val$item = audioitem;
        }

        @Override
        public final void onResolved(AudioResult audioresult)
        {
            // Passes the result back to the player together with the item captured when this
            // listener was made.
            Audioplayer_1591652035_43b114fa7b.access$3300(this$0, val$item, audioresult);
        }

        @Override
        public final void onMessage(String s, int i)
        {
            // Only codes -3 and -1 store the message. Any other code is ignored.
            if (i == -3 || i == -1)
                this$0.errorMessage = s;
        }
    }
