package com.jalranex.mkiapp.music;

/**
 * Fills the same fields as a null TrackInfo in $17. Here cancelTrackLoad runs before the fields are
 * filled rather than after.
 */
final class Audioplayer_1591650682_fd139c83c9$18
    implements Runnable
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$18(Audioplayer_1591650682_fd139c83c9 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackState();
        owner.cancelTrackLoad();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.refreshTrackView();
        owner.infoRequested = true;
        owner.showDialog(2);
    }
}
