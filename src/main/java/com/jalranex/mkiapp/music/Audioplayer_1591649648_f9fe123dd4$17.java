/*
 * Fills the owner's info fields for the captured item from a TrackInfo, then refreshes the track
 * view, sets showingInfo, cancels the track load and shows dialog 2 after removing dialog 3. The
 * title and description always come from the item, and the comment is always cleared.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649648_f9fe123dd4$17 implements InfoCallback
{
    final AudioItem item;
    final Audioplayer_1591649648_f9fe123dd4 owner;
    
    Audioplayer_1591649648_f9fe123dd4$17(final Audioplayer_1591649648_f9fe123dd4 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.clearTrackState();
        this.owner.infoTitle = this.item.title;
        // A null TrackInfo still shows the dialog, with artist, album and genre set to empty
        // strings.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoGenre = trackInfo.genre;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoGenre = "";
        }
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.refreshTrackView();
        this.owner.showingInfo = true;
        this.owner.cancelTrackLoad();
        this.owner.showDialog(2);
    }
}
