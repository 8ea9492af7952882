/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained.
 */
package com.jalranex.mkiapp.music;

import android.widget.Toast;

final class Audioplayer_1591649690_b9d1385a34$19 implements Runnable
{
	final Audioplayer_1591649690_b9d1385a34 owner;
	
	Audioplayer_1591649690_b9d1385a34$19(Audioplayer_1591649690_b9d1385a34 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		this.owner.removeDialog(3);

		// The owner serves as the toast's context.
		Toast.makeText(this.owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
