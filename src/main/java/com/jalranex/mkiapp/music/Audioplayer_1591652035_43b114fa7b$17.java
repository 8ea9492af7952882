/*
 * Callback that, when track info arrives, removes dialog 3, clears the owner's track state, fills
 * its info fields from the item and the result, refreshes the view, marks the info ready, cancels
 * the track load and shows dialog 2.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$17 implements InfoCallback {
        final Audioplayer_1591652035_43b114fa7b owner;
        final AudioItem item;

        Audioplayer_1591652035_43b114fa7b$17(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
            owner = player;
            item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            owner.removeDialog(3);
            owner.clearTrackState();
            owner.infoTitle = item.title;
            // A null result still shows the dialog, with empty artist, album and genre.
            if (trackinfo != null) {
                owner.infoArtist = trackinfo.artist;
                owner.infoAlbum = trackinfo.album;
                owner.infoGenre = trackinfo.genre;
            } else {
                owner.infoArtist = "";
                owner.infoAlbum = "";
                owner.infoGenre = "";
            }
            owner.infoComment = "";
            owner.infoUrl = item.url;
            owner.refreshTrackView();
            owner.infoReady = true;
            owner.cancelTrackLoad();
            owner.showDialog(2);
        }
    }
