package com.LanvoRix.music;

/**
 * Artist, album and year of one track.
 */
public class TrackInfo {
    /**
     * Any field may be null; TrackInfoDialogCallback copies them as they are.
     */
    public String artist, album, year;
}
