package com.LanvoRix.music;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or an http(s) URL with MediaMetadataRetriever.
 */
public class LocalMetadataTask extends TrackInfoTask<String, String[]> {
    private final Listener listener;

    public LocalMetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] fetch(String uri) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (uri.startsWith("http://") || uri.startsWith("https://")) {
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readMetadata(retriever);
        } finally {
            retriever.release();
        }
    }

    @Override
    protected void deliver(String[] tags) {
        listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
    }

    @Override
    protected void fail() {
        listener.onError();
    }
}
