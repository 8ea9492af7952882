package com.jalranex.mkiapp.music;

/**
 * Listener bound to one item. Results are forwarded to access$3300 together with that item.
 */
final class Audioplayer_1591650682_fd139c83c9$16 implements AudioResolver.AudioListener
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$16(Audioplayer_1591650682_fd139c83c9 audioplayer_1591650682_fd139c83c9, AudioItem audioitem)
    {
        owner = audioplayer_1591650682_fd139c83c9;
        item = audioitem;
    }

    @Override
    public final void onResult(AudioResult audioresult)
    {
        Audioplayer_1591650682_fd139c83c9.access$3300(owner, item, audioresult);
    }

    @Override
    public final void onStatus(String s, int i)
    {
        // Only codes -3 and -1 record the message. All other codes are ignored.
        if (i == -3 || i == -1)
            owner.errorMessage = s;
    }
}
