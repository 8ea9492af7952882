package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$17 implements InfoCallback {
        final Audioplayer_1591652035_43b114fa7b this$0;
        final AudioItem val$item;

        Audioplayer_1591652035_43b114fa7b$17(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
            this$0 = player;
            val$item = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo)
        {
            // Dialog 3 is dismissed first, and dialog 2 is shown only after every info field and
            // infoReady are set.
            this$0.removeDialog(3);
            Audioplayer_1591652035_43b114fa7b.access$5300(this$0);
            this$0.infoTitle = val$item.title;
            // A null trackinfo leaves artist, album and genre as empty strings, never null. The
            // comment is always cleared.
            if (trackinfo != null) {
                this$0.infoArtist = trackinfo.artist;
                this$0.infoAlbum = trackinfo.album;
                this$0.infoGenre = trackinfo.genre;
            } else {
                this$0.infoArtist = "";
                this$0.infoAlbum = "";
                this$0.infoGenre = "";
            }
            this$0.infoComment = "";
            this$0.infoUrl = val$item.url;
            Audioplayer_1591652035_43b114fa7b.access$5100(this$0);
            this$0.infoReady = true;
            Audioplayer_1591652035_43b114fa7b.access$5500(this$0);
            this$0.showDialog(2);
        }
    }
