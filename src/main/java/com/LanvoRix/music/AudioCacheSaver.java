package com.LanvoRix.music;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the AudioCacheMap registered under a file name to that file in the app's files and
 * broadcasts SAVED or ERROR. Started as a foreground service, so it shows a notification while
 * it works.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.LanvoRix.music.extra.FILENAME";
    private static final String BROADCAST_PREFIX = "com.LanvoRix.music.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Foreground starts before any file work, so the whole save runs with the notification
        // showing.
        startForeground(R.id.audio_cache_saver_notification,
                notification(this, R.string.cache_saving_title));

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Without a registered map the file is left as it was and ERROR is broadcast.
        if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                // result stays ERROR
            }
        }

        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);

        // Reached after the broadcast on success and on IOException. Passing true removes the
        // notification.
        stopForeground(true);
    }

    /** The notification a cache file service shows while it works, on AudioCacheService's channel. */
    static Notification notification(Context context, int titleResId) {
        // The channel id must match the channel AudioCacheService uses. On Android 8 and later a
        // notification posted to an unknown channel is not shown.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(titleResId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }
}
