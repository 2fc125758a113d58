package com.LanvoRix.music;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one: marks
 * KEY downloaded at PATH in the map of AUDIO_CACHE_FILENAME (the registered map, else the file's
 * content) and writes the file. Broadcasts SAVED or ERROR carrying every extra it was given.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_KEY = "com.LanvoRix.music.extra.KEY";
    private static final String EXTRA_PATH = "com.LanvoRix.music.extra.PATH";
    private static final String BROADCAST_PREFIX =
            "com.LanvoRix.music.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        startForeground(R.id.audio_cache_updater_notification,
                AudioCacheSaver.notification(this, R.string.cache_updating_title));

        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);
        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            // The registered map is preferred so the in-memory copy gets the change too, and a
            // later save of it cannot overwrite this one. Only a missing file starts an empty map;
            // other read errors end in ERROR.
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // setPath must come first: a changed path clears downloaded and may delete a
            // downloaded file at the old path, and setDownloaded then sets it again.
            map.setPath(key, path);
            map.setDownloaded(key, true);
            // For a registered map this fires its statusListener on this worker thread.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            result = "ERROR";
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras are copied, so receivers get the file name, key and path back.
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        stopForeground(true);
    }
}
