package com.jalranex.mkiapp.music;

final class Audioplayer_1591649690_b9d1385a34$18 implements Runnable
{
	final Audioplayer_1591649690_b9d1385a34 owner;
	
	final AudioItem item;
	
	Audioplayer_1591649690_b9d1385a34$18(Audioplayer_1591649690_b9d1385a34 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() 
	{ 
		// Same steps as the info callback, but with no track info. Here cancelTrackLoad runs before
		// the fields are filled, not after.
		this.owner.removeDialog(3);

		this.owner.clearTrackState();
		
		this.owner.cancelTrackLoad();
		
		this.owner.trackTitle = this.item.title;
			
		// Cleared so values from the previously shown track do not appear.
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackGenre = "";
		this.owner.trackUrl = "";
			
		this.owner.trackDescription = this.item.description;
		
		this.owner.refreshTrackView();
		
		this.owner.showingTrackInfo = true;		
		
		this.owner.showDialog(2); // Display track info dialog to user						
	}
}
