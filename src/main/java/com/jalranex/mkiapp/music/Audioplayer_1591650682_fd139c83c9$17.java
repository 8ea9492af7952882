/*
 * Handles a track-info answer for one item: closes dialog 3, resets and refills the player's info
 * fields from the item and the answer, then opens dialog 2.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591650682_fd139c83c9$17
    implements InfoCallback
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$17(Audioplayer_1591650682_fd139c83c9 player, AudioItem audioitem)
    {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.clearTrackState();
        owner.infoTitle = item.title;
        // A null TrackInfo still opens the dialog, with empty artist, album and genre; title and
        // location always come from the item.
        if (trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoGenre = trackinfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoLocation = item.location;
        owner.refreshTrackView();
        // The flag is set and the load cancelled before showDialog, so the dialog opens with the
        // fields already filled.
        owner.infoRequested = true;
        owner.cancelTrackLoad();
        owner.showDialog(2);
    }
}
