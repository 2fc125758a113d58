package com.LanvoRix.music;

/**
 * Receives the details of one track (Audio586617$17).
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo track);
}
