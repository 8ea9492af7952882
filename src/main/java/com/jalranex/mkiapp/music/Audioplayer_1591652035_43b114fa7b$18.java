/*
 * Runnable that fills the owner's info fields with only the item's title and URL, leaves the
 * others empty, refreshes the view, marks the info ready and shows dialog 2; unlike the
 * InfoCallback in $17, it cancels the track load before filling the fields.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$18
        implements Runnable {
    final Audioplayer_1591652035_43b114fa7b owner;
    final AudioItem item;

    Audioplayer_1591652035_43b114fa7b$18(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
        owner = player;
        item = audioitem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackState();
        owner.cancelTrackLoad();
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoUrl = item.url;
        owner.refreshTrackView();
        owner.infoReady = true;
        owner.showDialog(2);
    }
}
