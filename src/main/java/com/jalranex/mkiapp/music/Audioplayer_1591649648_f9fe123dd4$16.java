/*
 * Forwards track-info results for the captured item to the owner's onTrackInfoResult. On error it
 * stores the message in owner.lastError only for codes -3 and -1 and ignores every other code.
 */
package com.jalranex.mkiapp.music;

final class Audioplayer_1591649648_f9fe123dd4$16 implements TrackInfoLoader.AudioListener
{
    final AudioItem item;
    final Audioplayer_1591649648_f9fe123dd4 owner;
    
    Audioplayer_1591649648_f9fe123dd4$16(final Audioplayer_1591649648_f9fe123dd4 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final AudioResult audioResult) {
        this.owner.onTrackInfoResult(this.item, audioResult);
    }
    
    @Override
    public final void onError(final String err, final int code) {
        if (code == -3 || code == -1) {
            this.owner.lastError = err;
        }
    }
}
