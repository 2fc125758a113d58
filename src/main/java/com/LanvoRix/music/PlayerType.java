package com.LanvoRix.music;

/** How the player plays a track. */
enum PlayerType {
    /**
     * The only value, so every track is played as a stream.
     */
    STREAM
}
