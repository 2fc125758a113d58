/*
 * Gives the MetadataTask base its data source from an asset descriptor, passing only the asset's
 * byte range inside the underlying file.
 */
package com.LanvoRix.music;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset with MediaMetadataRetriever and closes the descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask.MetadataTask<AssetFileDescriptor> {
    public AssetMetadataTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setDataSource(MediaMetadataRetriever retriever, AssetFileDescriptor fd)
            throws Exception {
        // The descriptor is closed in finally, so it is released even when setDataSource throws;
        // that exception still reaches the caller.
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } finally {
            fd.close();
        }
    }
}
