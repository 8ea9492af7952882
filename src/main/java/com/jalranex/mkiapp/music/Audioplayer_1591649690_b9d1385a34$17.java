/*
 * Fills the owner's track fields from the given item and track info, then refreshes the view and
 * shows dialog 2.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649690_b9d1385a34$17 implements InfoCallback
{
	final Audioplayer_1591649690_b9d1385a34 owner;
	
	final AudioItem item;
	
	Audioplayer_1591649690_b9d1385a34$17(Audioplayer_1591649690_b9d1385a34 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo ti) 
	{ 
		this.owner.removeDialog(3);
		
		this.owner.clearTrackState();
		
		this.owner.trackTitle = this.item.title;
			
		// A null result still shows the dialog, with empty artist, album and genre but the item's
		// own title and description.
		if (ti != null) // track info was retrieved
		{
			this.owner.trackArtist = ti.artist;
			this.owner.trackAlbum = ti.album;
			this.owner.trackGenre = ti.genre;
		}
		else // couldn't retrieve track info
		{
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackGenre = "";
		}
		
		this.owner.trackUrl = "";
		
		this.owner.trackDescription = this.item.description;
	
		this.owner.refreshTrackView();
		
		this.owner.showingTrackInfo = true;			
		
		// The load is cancelled after the fields are filled, just before the dialog opens.
		this.owner.cancelTrackLoad();
		
		this.owner.showDialog(2); // Display track info dialog to user			
	}
}
