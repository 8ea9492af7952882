/*
 * Binds one audio item to its owner so loader results and some status changes reach that owner.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649690_b9d1385a34$16 implements TrackInfoLoader.AudioListener
{
	final Audioplayer_1591649690_b9d1385a34 owner;
	
	final AudioItem item;
	
	Audioplayer_1591649690_b9d1385a34$16(Audioplayer_1591649690_b9d1385a34 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(AudioResult r) 
	{
		this.owner.onTrackInfoResult(this.item, r);
	}
	
	@Override
	public final void onStatusChanged(String action, int focusChange)
	{
		// Only -3 or -1 stores the action; other values leave pendingAction as it was.
		if (focusChange == -3 ||
				focusChange == -1)
			this.owner.pendingAction = action;
	}
}
