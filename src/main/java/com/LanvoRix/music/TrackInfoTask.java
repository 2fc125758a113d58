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

    /**
     * Runs on a background thread. Any exception it throws is reported through fail().
     */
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

    /**
     * Runs on the main thread. AsyncTask skips onPostExecute for a cancelled task, so neither
     * deliver nor fail runs then.
     */
    @Override
    protected final void onPostExecute(R result) {
        if (result != null) {
            deliver(result);
        } else {
            fail();
        }
    }

    /** Reads title, album, artist and year with MediaMetadataRetriever for a Listener. */
    abstract static class MetadataTask<P> extends TrackInfoTask<P, String[]> {
        private final Listener listener;

        MetadataTask(Listener listener) {
            this.listener = listener;
        }

        /** Sets the retriever's data source. */
        protected abstract void setDataSource(MediaMetadataRetriever retriever, P param)
                throws Exception;

        @Override
        protected String[] fetch(P param) throws Exception {
            // Released in finally, even when setDataSource throws.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                setDataSource(retriever, param);
                // The order is title, album, artist, year, matching Listener.onTrackInfo. Any tag
                // is null when the source lacks it.
                return new String[] {
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                        retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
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
}
