package com.jalranex.mkiapp.music;

/**
 * Fills the owner's info fields for one item. Title and location always come from the item, and
 * the comment is always blank.
 */
final class Audioplayer_1591650682_fd139c83c9$17
    implements InfoCallback
{

    final Audioplayer_1591650682_fd139c83c9 owner;
    final AudioItem item;

    Audioplayer_1591650682_fd139c83c9$17(Audioplayer_1591650682_fd139c83c9 audioplayer_1591650682_fd139c83c9, AudioItem audioitem)
    {
        owner = audioplayer_1591650682_fd139c83c9;
        item = audioitem;
    }

    @Override
    public final void onInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        Audioplayer_1591650682_fd139c83c9.access$5300(owner);
        owner.infoTitle = item.title;
        String s;
        // A null TrackInfo leaves artist, album and genre as empty strings rather than null.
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
        s = item.location;
        owner.infoLocation = s;
        Audioplayer_1591650682_fd139c83c9.access$5100(owner);
        // Set before showDialog(2), which runs last, after every field is filled.
        owner.infoRequested = true;
        Audioplayer_1591650682_fd139c83c9.access$5500(owner);
        owner.showDialog(2);
    }
}
