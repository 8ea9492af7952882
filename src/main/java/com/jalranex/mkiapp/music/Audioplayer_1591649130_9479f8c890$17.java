/*
 * Once track info arrives for an AudioItem, closes dialog 3, copies the item's key and path and
 * the info's artist, album and genre into the outer activity's fields, refreshes the track view
 * and opens dialog 2.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649130_9479f8c890$17 implements InfoCallback {

    final Audioplayer_1591649130_9479f8c890 outer;
    final AudioItem item;

    Audioplayer_1591649130_9479f8c890$17 (Audioplayer_1591649130_9479f8c890 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    @Override
    public final void onInfo(TrackInfo info) {
        // Fill in the track details (empty if there is no info) and show the item dialog
        outer.removeDialog(3);
        outer.clearTrackState();
        outer.itemKey = item.key;
        // A null info still opens the dialog, with artist, album and genre set to empty strings.
        if (info != null) {
            outer.artist = info.artist;
            outer.album = info.album;
            outer.genre = info.genre;
        }
        else
        {
            outer.artist = "";
            outer.album = "";
            outer.genre = "";
        }
        // comment is always emptied, even when info is present.
        outer.comment = "";
        outer.path = item.path;
        outer.refreshTrackView();
        // infoReady is set only after refreshTrackView has run with the new field values.
        outer.infoReady = true;
        outer.cancelTrackLoad();
        outer.showDialog(2);
    }
}
