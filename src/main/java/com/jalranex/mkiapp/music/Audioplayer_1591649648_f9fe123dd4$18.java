/*
 * Shows the same info dialog as the TrackInfo callback but without track data: artist, album,
 * genre and comment are empty, and the title and description come from the item. Here the track
 * load is cancelled before the fields are set, not after the view is refreshed.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649648_f9fe123dd4$18 implements Runnable
{
    final AudioItem item;
    final Audioplayer_1591649648_f9fe123dd4 owner;
    
    Audioplayer_1591649648_f9fe123dd4$18(final Audioplayer_1591649648_f9fe123dd4 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.clearTrackState();
        this.owner.cancelTrackLoad();
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoGenre = "";
        this.owner.infoComment = "";
        this.owner.infoDescription = this.item.description;
        this.owner.refreshTrackView();
        this.owner.showingInfo = true;
        this.owner.showDialog(2);
    }
}
