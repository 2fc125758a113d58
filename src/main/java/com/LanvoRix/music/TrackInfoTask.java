package com.LanvoRix.music;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches the details of one track off the main thread. fetch() runs in the background; a result
 * goes to deliver(), an exception to fail(). A cancelled task reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);

        void onError();
    }

    protected abstract R fetch(P param) throws Exception;

    protected abstract void deliver(R result);

    protected abstract void fail();

    @Override
    protected final R doInBackground(P... params) {
        try {
            return fetch(params[0]);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected final void onPostExecute(R result) {
        if (result != null) {
            deliver(result);
        } else {
            fail();
        }
    }

    /** Title, album, artist and year of a retriever whose data source is set. */
    static String[] readMetadata(MediaMetadataRetriever retriever) {
        return new String[] {
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }
}
