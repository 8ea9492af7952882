package com.jalranex.mkiapp.music;

/**
 * Fills the same fields as a null TrackInfo in $17. Here access$5500 runs before the fields are
 * filled rather than after.
 */
final class Audioplayer_1591650682_fd139c83c9$18
    implements Runnable
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$18(Audioplayer_1591650682_fd139c83c9 audioplayer_1591650682_fd139c83c9, AudioItem audioitem)
    {
        owner = audioplayer_1591650682_fd139c83c9;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audioplayer_1591650682_fd139c83c9.access$5300(owner);
        Audioplayer_1591650682_fd139c83c9.access$5500(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        Audioplayer_1591650682_fd139c83c9.access$5100(owner);
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
