package com.LanvoRix.music;

/**
 * Receives the details of one track (TrackInfoDialogCallback).
 */
public interface TrackInfoCallback {
    /**
     * track may be null, in which case TrackInfoDialogCallback shows blank artist, album and year.
     */
    void onTrackInfo(TrackInfo track);
}
