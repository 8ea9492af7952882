/*
 * Opens dialog 2 for an item with artist, album, genre and comment all blank. The steps match the
 * InfoCallback in $17, except that cancelTrackLoad runs before the fields are filled.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649130_9479f8c890$18 implements Runnable {
	
	final Audioplayer_1591649130_9479f8c890 outer;
	final AudioItem item;

	Audioplayer_1591649130_9479f8c890$18 (Audioplayer_1591649130_9479f8c890 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
	}
	@Override
	public final void run() {
	    // Show the item dialog without track details
	    outer.removeDialog(3);
	    outer.clearTrackState();
	    outer.cancelTrackLoad();
	    outer.itemKey = item.key;
	    outer.artist = "";
	    outer.album = "";
	    outer.genre = "";
	    outer.comment = "";
	    outer.path = item.path;
	    outer.refreshTrackView();
	    // As in $17, infoReady is set after the view has been refreshed with the blank fields.
	    outer.infoReady  = true;
	    outer.showDialog(2);
	}
}
