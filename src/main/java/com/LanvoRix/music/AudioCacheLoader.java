/*
 * Runs as an IntentService, so each load request is handled on a background worker thread, one at
 * a time. The request names a file, and the outcome goes back as a local broadcast whose action is
 * the prefix followed by the result word.
 */
package com.LanvoRix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files into a new AudioCacheMap, registers it with
 * AudioCacheService under the file's name and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.LanvoRix.music.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.LanvoRix.music.extra.MERGE_AND_DELETE";
    private static final String BROADCAST_PREFIX = "com.LanvoRix.music.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A map is registered only when the whole file reads; on any failure nothing is registered
        // and only the result word differs.
        String result;
        try {
            AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // The merge flag is passed through unchanged, defaulting to false, so the receiver decides
        // what to do with the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE,
                intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
