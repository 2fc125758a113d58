package com.LanvoRix.music;

/**
 * Holds the listener interface of the playlist callback Audio586617$16.
 */
public class StreamInfoFetcher {

    public interface PlaylistListener {
        void onStreamInfo(StreamInfo info);

        void onError(String s, int code);
    }
}
