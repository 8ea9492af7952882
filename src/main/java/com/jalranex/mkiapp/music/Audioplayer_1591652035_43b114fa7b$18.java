package com.jalranex.mkiapp.music;

final class Audioplayer_1591652035_43b114fa7b$18
        implements Runnable {
    final Audioplayer_1591652035_43b114fa7b this$0;
    final AudioItem val$item;

    Audioplayer_1591652035_43b114fa7b$18(Audioplayer_1591652035_43b114fa7b player, AudioItem audioitem) {
        this$0 = player;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // This is the fallback used when no track info is available. Only the title and URL come
        // from the item, and every other field is set to an empty string before dialog 2 is shown.
        this$0.removeDialog(3);
        Audioplayer_1591652035_43b114fa7b.access$5300(this$0);
        Audioplayer_1591652035_43b114fa7b.access$5500(this$0);
        this$0.infoTitle = val$item.title;
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoGenre = "";
        this$0.infoComment = "";
        this$0.infoUrl = val$item.url;
        Audioplayer_1591652035_43b114fa7b.access$5100(this$0);
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
