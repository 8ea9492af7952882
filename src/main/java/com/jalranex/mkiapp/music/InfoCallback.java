/*
 * A callback that receives the tags read for a track.
 */
package com.jalranex.mkiapp.music;

public interface InfoCallback {
    void onInfo(TrackInfo info);
}
