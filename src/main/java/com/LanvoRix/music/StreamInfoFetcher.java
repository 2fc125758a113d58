package com.LanvoRix.music;

/**
 * Holds the listener interface of the stream info callback StreamTrackInfoListener.
 */
public class StreamInfoFetcher {

    /**
     * onError gets the failing URI and a code. StreamTrackInfoListener acts only on -3 and -1.
     */
    public interface Listener {
        void onStreamInfo(StreamInfo info);

        void onError(String uri, int code);
    }
}
