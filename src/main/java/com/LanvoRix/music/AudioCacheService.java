/*
 * Keeps one in-memory AudioCacheMap of audio items keyed by cache key, starts downloads into it
 * through FileDownloader, and hands loading and saving of the map to AudioCacheLoader and
 * AudioCacheSaver by filename. Those workers and AudioCacheUpdater report back through
 * LocalBroadcastManager to four inner receivers registered in onCreate. The receivers update item
 * status, the pending-key set and the active-download count, and re-broadcast the results under
 * the AudioCache actions for clients. A static filename-to-map registry lets maps be fetched by
 * name across service instances. Every status change stamps lastChangeTime, and a confirmed save
 * moves lastSaveTime up to when that save started. When the active-download count reaches zero the
 * service saves the map if it changed and leaves the foreground.
 */
package com.LanvoRix.music;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each AudioCacheApi query delegates to cacheMap, and after onDestroy has set cacheMap to null it
 * returns a neutral value instead (empty item, empty path, false).
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Name the active cacheMap is saved and registered under; empty until switchCache runs, and
     * stamped into every download request so replies can be matched to it.
     */
    String currentFilename = "";
    /**
     * When non-empty, this file is loaded as soon as the running save ends, whether the save
     * succeeded, was cancelled or failed.
     */
    private String queuedFilename = "";
    /**
     * Static, so registered maps outlive a single service instance and can be fetched by filename
     * through getCacheMap. A ConcurrentHashMap rejects null keys and values, which
     * registerCacheMap keeps out with its filename and map checks.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * A null map removes the entry for filename, and a null or empty filename leaves the registry
     * untouched. The registry is created on the first registration.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Reports deletes that AudioCacheMap performs on its own: success becomes a DELETED broadcast,
     * failure an ERROR broadcast carrying the formatted unable-to-delete message with the path.
     */
    private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
        @Override
        public final void onFileDeleted(String cacheKey, String deletedPath, boolean
                success) {
            if (success) {
                broadcastDeleted(cacheKey, deletedPath);
            } else {
                broadcastErrorMessage(cacheKey, getString(R.string
                        .unable_to_delete_file, deletedPath));
            }
        }
    };

    /**
     * Its statusListener is attached in onCreate, because the statusListener field is initialized
     * after this one and is still null at this point.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);
    /**
     * Every status change stamps lastChangeTime, which is what makes saveIfChanged save, then
     * broadcasts STATUS_CHANGE with the enum name and the key, and finally forwards to the
     * optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String cacheKey, CacheItem.Status status) {
            // Without this stamp a status change would not mark the map as needing a save, since
            // hasChangedSinceSave only compares the two timestamps.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.LanvoRix.music.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            intent.putExtra("com.LanvoRix.music.extra.STATUS", status.name());
            intent.putExtra("com.LanvoRix.music.extra.FILE", cacheKey);

            localBroadcastManager.sendBroadcast(intent);

            if (listener != null) {
                listener.onStatusChanged(cacheKey, status);
            }
        }
    };
    /**
     * Optional second receiver of status changes; while null, only the local broadcast goes out.
     */
    private StatusListener listener;

    /**
     * Reads the flag that markNotFound writes under the key "notfound_" plus filename. The
     * filename must not be null; an empty one gives false without touching preferences.
     */
    static boolean isNotFound(Context context, String filename) {
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return false;
    }

    /**
     * Sets the per-file flag with apply, so the write happens in the background. Nothing in this
     * class ever clears the flag once it has been set.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences(
                    "AudioCacheService",
                    Context.MODE_PRIVATE
            );
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Wall-clock time of the last status change or applied load; compared against lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * Both stamps start at 0, so a new instance counts as unchanged until its first status change.
     * For example, a save started at 900 and confirmed sets lastSaveTime to 900, so a change at
     * 1000 still counts as unsaved.
     */
    private boolean hasChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Saves under currentFilename, so it has no effect while that is still empty.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Set only from saveStartTime when a SAVED reply arrives for savingFilename.
     */
    private long lastSaveTime;
    private long saveStartTime;
    /**
     * Filename of the save in flight; an empty string means none. Cleared by every reply from the
     * saver.
     */
    private String savingFilename;

    /**
     * The map is registered under filename before the saver starts, so it can be reached by name
     * through getCacheMap. A second request for the filename already being saved is dropped until
     * the saver replies. A different filename may start while a save is running, and it then
     * replaces savingFilename.
     */
    private void startSaver(String filename, AudioCacheMap map) {
        if ((filename != null) && (filename.length() > 0) &&
                (map != null) && (!filename.equals
                (savingFilename))) {
            Intent intent = new Intent(
                    this,
                    AudioCacheSaver.class
            );
            registerCacheMap(filename, map);
            intent.putExtra("com.LanvoRix.music.extra.FILENAME", filename);
            savingFilename = filename;
            // Recorded before the saver starts, so any change stamped while it runs is newer than
            // the lastSaveTime this save will produce.
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Returns null for a null or empty filename, before any registration, or when nothing is
     * registered under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) &&
                (cacheMaps != null)) {
            return (cacheMaps.get(filename));
        }

        return null;
    }

    /**
     * When no map is registered under filename, it makes a fresh map, registers it and starts
     * loading the file, and the loaded contents come back through the LOADED broadcast. When a map
     * is already registered, it takes over that map's listeners and, if merge is set, merges the
     * current items into it before making it current.
     */
    final void switchCache(String filename, boolean merge) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            // The constructor wires mapListener as the delete listener, so only the status
            // listener needs to be set here.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(filename, cacheMap);
            load(filename);
        } else {
            map.deleteListener = mapListener;
            map.statusListener = statusListener;
            if (merge && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        // Updated last, so downloads started from here on carry the new name, and replies for
        // earlier downloads count as not current unless their key is in the new map.
        currentFilename = filename;
    }

    /**
     * A file already being loaded is not loaded a second time until a loader reply clears
     * loadingFilename. Starting the load also removes the file from the queue.
     */
    final void load(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals
                (loadingFilename))) {
            Intent intent = new Intent(
                    this,
                    AudioCacheLoader.class
            );
            intent.putExtra("com.LanvoRix.music.extra.FILENAME", filename);
            loadingFilename = filename;
            // Started as an ordinary service, unlike the saver, which is started as a foreground
            // service.
            startService(intent);
            if (filename.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    private NotificationCompat.Builder notificationBuilder;

    /**
     * Built once and reused, so progress updates and startForeground all change the same
     * notification. It uses the "audio_cache" channel, which onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    // Returns the last path segment, accepting both '/' and '\' as separators.
    private static String getFileName(String path) {
        if (path == null) {
            return "";
        }
        // A backslash is looked for only when no '/' is present. For example, "a/b\c" splits at
        // the slash into "b\c", and "x\y.mp3" gives "y.mp3".
        int index = path.lastIndexOf('/');
        if (index < 0) {
            index = path.lastIndexOf('\\');
        }
        if (index >= 0) {
            path = path.substring(index + 1);
        }
        return path;
    }

    /**
     * Number of downloads that hold the service in the foreground. It is clamped at 0, and
     * reaching 0 triggers a save and stopForeground.
     */
    private int activeDownloads;
    /**
     * Keys of downloads that are counted in activeDownloads. Lazily created and reset to null once
     * empty, so a null set means nothing is pending.
     */
    private Set<String> pendingDownloads;

    private void addPendingDownload(String cacheKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(cacheKey);
    }

    /**
     * Safe to call with a null key or with no set, and returns false in both cases.
     */
    final boolean isPending(String cacheKey) {
        return ((pendingDownloads != null) && (cacheKey != null) &&
                pendingDownloads.contains(cacheKey));
    }

    private NotificationManager notificationManager;

    /**
     * Filename of the load in flight; an empty string means none.
     */
    private String loadingFilename;

    /**
     * Sends LOADED to clients once a load or a merge has been applied to the current map.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reuses the downloader's FROM_URI and TO_PATH extra names, so clients read this broadcast the
     * same way as the DOWNLOADING broadcast.
     */
    final void broadcastDownloaded(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.FROM_URI", cacheKey);
        intent.putExtra("com.LanvoRix.music.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String cacheKey, String path) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.FROM_URI", cacheKey);
        intent.putExtra("com.LanvoRix.music.extra.TO_PATH", path);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent both for cancelled loads and for cancelled saves, and identifies them only by filename.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError, and differs from it by carrying a message and
     * the real cache key.
     */
    final void broadcastErrorMessage(String cacheKey, String message) {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.LanvoRix.music.extra.FILE", cacheKey);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Error with no message and an empty FILE extra, used when no specific key or text is
     * available.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.LanvoRix.music.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.LanvoRix.music.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles the downloader's broadcasts. isCurrent is true when the download was requested under
     * the current cache file. A reply for another cache file is still applied when its key is in
     * the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache filename stamped into the request by download() against the
            // current one, so a switch of cache file after the request makes the reply not
            // current.
            boolean isCurrent = ((filename != null) &&
                    (filename.equals(currentFilename))
            );

            if ("com.LanvoRix.music.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0) && (
                        isCurrent || cacheMap.contains(cacheKey))) {
                    String path = intent.getStringExtra("com.LanvoRix.music.extra.TO_PATH");
                    // Marks the key pending, and counts it, even if another component started the
                    // download. The matching completion then gives the count back.
                    cacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADING);
                    // The guard stops double counting: a download started by download() is already
                    // counted and pending, so activeDownloads stays at 1. A download started
                    // elsewhere is counted here, and its completion later gives the count back.
                    if (!isPending(cacheKey)) {
                        activeDownloads++;
                    }
                    addPendingDownload(cacheKey);

                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.LanvoRix.music.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    downloadingIntent.putExtra("com.LanvoRix.music.extra.FROM_URI", cacheKey);
                    downloadingIntent.putExtra("com.LanvoRix.music.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // This starts a new if/else chain, but it never runs for a DOWNLOADING action because
            // each branch tests a different action string.
            if ("com.LanvoRix.music.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    // The map is updated only when the key belongs here; the block below can also
                    // pass the result on to the file the download was requested for.
                    if (isCurrent || cacheMap.contains(cacheKey)) {
                        String path = intent.getStringExtra("com.LanvoRix.music.extra.TO_PATH");

                        // The item is marked downloaded before the DOWNLOADED status goes out, so
                        // listeners that react to the status see the flag already set.
                        cacheMap.setDownloaded(cacheKey, true);
                        cacheMap.setStatus(cacheKey, CacheItem.Status.DOWNLOADED);

                        // The autoplay PendingIntent is fired only when the AUTOPLAY flag is true.
                        // A cancelled PendingIntent is ignored, so the download is still recorded.
                        if (intent.getBooleanExtra(
                                "com.LanvoRix.music.extra.AUTOPLAY",
                                false
                        )) {
                            PendingIntent autoplayIntent =
                                    intent.getParcelableExtra("com.LanvoRix.music.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // Decided before the key leaves the pending set, because isPending would
                        // return false afterwards and the count would never be given back.
                        boolean stopForeground = (
                                isCurrent || isPending(cacheKey)
                        );
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(cacheKey, path);

                        // With two downloads running, the count goes from 2 to 1 and the
                        // notification stays. Going from 1 to 0 saves the map if it changed and
                        // removes the notification with stopForeground(true).
                        if (stopForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the branch above also ran for a key in the current map.
                    // AudioCacheUpdater is started with the original extras plus the file name,
                    // key and path, and its SAVED, CANCELLED or ERROR reply reaches
                    // AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.LanvoRix.music.extra.TO_PATH");
                        if ((filename != null) && (!filename.isEmpty()) &&
                                (cacheKey != null) && (!cacheKey.isEmpty()) &&
                                (path != null) && (!path.isEmpty())) {
                            Intent updaterIntent =
                                    new Intent(
                                            "com.LanvoRix.music.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );

                            if (intent != null) {
                                // Copies every original extra, including AUTOPLAY and
                                // AUTOPLAY_INTENT, before the three explicit extras below, which
                                // overwrite any same-named ones.
                                updaterIntent.putExtras(intent.getExtras());
                            }

                            updaterIntent.putExtra("com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.LanvoRix.music.extra.KEY", cacheKey);
                            updaterIntent.putExtra("com.LanvoRix.music.extra.PATH", path);
                            ContextCompat.startForegroundService(
                                    AudioCacheService.this,
                                    updaterIntent
                            );
                        }
                    }
                }
            } else if ("com.LanvoRix.music.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // Progress does not change the map; it only updates the download notification.
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0) && (
                        isCurrent || cacheMap.contains(cacheKey))) {
                    // Both sizes default to 0 when absent, and are narrowed to int for
                    // setProgress.
                    long progress = intent.getLongExtra("com.LanvoRix.music.extra.PROGRESS_BYTES", 0);
                    long max = intent.getLongExtra("com.LanvoRix.music.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.LanvoRix.music.extra.TO_PATH");

                    String fileName = (path != null) ? getFileName(path) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) max, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground in download(), so this replaces the
                    // foreground notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.LanvoRix.music.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0) && (
                        isCurrent || cacheMap.contains(cacheKey))) {
                    cacheMap.setStatus(cacheKey, CacheItem.Status.CANCELLED);

                    if (isCurrent || isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.LanvoRix.music.FileDownloader.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
                if ((cacheKey != null) && (cacheKey.length() > 0) && (
                        isCurrent || cacheMap.contains(cacheKey))) {
                    cacheMap.setStatus(cacheKey, CacheItem.Status.ERROR);

                    String message = intent.getStringExtra("com.LanvoRix.music.extra.ERROR_MESSAGE");
                    if ((message != null) && (message.length() > 0)) {
                        broadcastErrorMessage(cacheKey, message);
                    } else {
                        broadcastError();
                    }

                    if (isCurrent || isPending(cacheKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Handles the loader's replies. A LOADED reply either applies a load of the current file or,
     * in merge-and-delete mode, takes in another cache file and removes it. The other replies
     * settle the load in flight or report it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanvoRix.music.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.LanvoRix.music.extra.MERGE_AND_DELETE",
                            false
                    );
                    // Merge-and-delete mode: the map registered under the other filename absorbs
                    // the current items, becomes the current map, and is re-registered under
                    // currentFilename. The other file is then deleted from app storage, flagged as
                    // not found and dropped from the registry.
                    if (mergeAndDelete) {
                        boolean found = false;
                        // Loading the current file itself in this mode is ignored, which keeps a
                        // map from being merged into itself.
                        if ((filename != null) && (filename.length() > 0) &&
                                (!filename.equals(currentFilename))) {
                            AudioCacheMap map = getCacheMap(filename);
                            if (map != null) {
                                if (map != null) {
                                    map.deleteListener = mapListener;
                                    map.statusListener = statusListener;
                                    // Merges the current items into the loaded map, so entries
                                    // gathered under the current file are kept alongside the
                                    // loaded ones.
                                    if ((map != cacheMap) && (cacheMap != null)) {
                                        map.merge(cacheMap);
                                    }
                                    cacheMap = map;
                                    registerCacheMap(currentFilename, cacheMap);
                                }

                                // The name is resolved inside the app's private files directory
                                // through getFileStreamPath.
                                final File file =
                                        getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete result is ignored; the registry entry is removed
                                    // and the not-found flag set whether or not the file goes
                                    // away.
                                    FileDeleteTask fileDeleteTask =
                                            new FileDeleteTask(
                                                    new FileDeleteTask.DeleteCallback() {
                                                        @Override
                                                        public final void onDeleteFinished(
                                                                boolean
                                                                        success) {
                                                        }
                                                    }
                                            );
                                    fileDeleteTask.execute(path);
                                }

                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) &&
                                        (cacheMaps != null)) {
                                    cacheMaps.remove(filename);
                                }
                                found = true;
                            }
                        }
                        // Nothing is broadcast when no map was registered under the filename, and
                        // lastChangeTime stays as it was.
                        if (found) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        // If a map is registered under filename by now, switchCache makes it
                        // current and merges the items gathered while loading into it. If not, it
                        // registers a fresh empty map, and its call to load is skipped because
                        // loadingFilename still names this file.
                        switchCache(
                                filename,
                                true
                        );
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        // Stamped so the merged result counts as unsaved and is written out by the
                        // next saveIfChanged.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared only after switchCache, which is what keeps the fallback path in
                        // switchCache from starting the same load again.
                        loadingFilename = "";
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                if ((filename != null) && (filename
                        .equals(loadingFilename))) {
                    broadcastCancelled(filename);

                    loadingFilename = "";
                }
            } else if ("com.LanvoRix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals
                    (action)) {
                String filename =
                        intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.LanvoRix.music.extra.MERGE_AND_DELETE",
                        false
                );
                // In merge mode the missing file is only flagged through markNotFound, and clients
                // receive no broadcast. Otherwise the load in flight fails with the generic error.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if ((filename != null) && (filename.equals
                            (loadingFilename))) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.LanvoRix.music.extra.MERGE_AND_DELETE",
                        false
                );
                // An error in merge mode is dropped without a broadcast, and an error for a file
                // other than the one loading is dropped too.
                if (!mergeAndDelete) {
                    if ((filename != null) && (filename.equals
                            (loadingFilename))) {
                        broadcastError();

                        loadingFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheLoaderReceiver loaderReceiver;

    /**
     * Handles the saver's replies. Each reply for the filename being saved clears savingFilename
     * and then starts any queued load, so a queued load waits for the save to end.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Replies for any filename other than savingFilename are ignored; the same check
            // applies to CANCELLED and ERROR below.
            if ("com.LanvoRix.music.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                if ((filename != null) && (filename.equals
                        (savingFilename))) {
                    // Only a confirmed save advances lastSaveTime, to the time the save started,
                    // so changes made while it ran still count. Cancelled or failed saves leave
                    // the cache marked as changed.
                    lastSaveTime = saveStartTime;

                    // Tells clients which file was saved.
                    Intent serviceIntent = new Intent();
                    serviceIntent.setAction("com.LanvoRix.music.AudioCache.broadcast.SAVED");
                    serviceIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    serviceIntent.putExtra(
                            "com.LanvoRix.music.extra.FILENAME",
                            filename
                    );

                    localBroadcastManager.sendBroadcast(serviceIntent);

                    // Cleared before the queued load starts, so the next save of this file is no
                    // longer blocked.
                    savingFilename = "";

                    // load also empties the queue itself when the names match; clearing it here
                    // covers the case where load skipped a file that was already loading.
                    if ((queuedFilename != null) && (queuedFilename.length
                            () > 0)) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled save is reported as CANCELLED with its filename and leaves
                // lastSaveTime unchanged.
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                if ((filename != null) && (filename
                        .equals(savingFilename))) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length
                            () > 0)) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                // A failed save sends only the generic error and leaves the map counted as
                // changed.
                String filename = intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
                if ((filename != null) && (filename
                        .equals(savingFilename))) {
                    broadcastError();

                    savingFilename = "";

                    if ((queuedFilename != null) && (queuedFilename.length
                            () > 0)) {
                        load(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Handles replies for downloads that were recorded in another cache file. The count is given
     * back only while the key is still pending: a key that was also in the current map was already
     * released by the DOWNLOADED handler, so it is not released a second time here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.LanvoRix.music.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    String path = intent.getStringExtra("com.LanvoRix.music.extra.PATH");

                    // Fires autoplay only when the reply carries the AUTOPLAY flag and intent.
                    if (intent.getBooleanExtra(
                            "com.LanvoRix.music.extra.AUTOPLAY",
                            false
                    )) {
                        PendingIntent autoplayIntent =
                                intent.getParcelableExtra("com.LanvoRix.music.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Read before the removal, for the same reason as in the DOWNLOADED handler.
                    boolean stopForeground = isPending(cacheKey);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                    }

                    // DOWNLOADED is broadcast to clients whether or not the key was pending.
                    broadcastDownloaded(cacheKey, path);

                    if (stopForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheUpdater.broadcast.CANCELLED"
                                    .equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    boolean stopForeground = isPending(cacheKey);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.LanvoRix.music.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.LanvoRix.music.extra.KEY");
                if ((cacheKey != null) && (cacheKey.length() > 0)) {
                    boolean stopForeground = isPending(cacheKey);
                    if (stopForeground) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(cacheKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return (new ServiceBinder<>(this));
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * The channel is created before any notification can be posted. The current map is replaced
     * with a new one when it is null or the shared EMPTY map, and then receives the status
     * listener. Each receiver is registered only once, with a filter that carries the category
     * that every broadcast sent to it has.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later a notification needs an existing channel. This channel is low
        // importance, hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new
                    NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification
                    .VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel
                    (notificationChannel);
        }

        // onDestroy leaves cacheMap null, so this keeps the status listener assignment below from
        // failing.
        if ((cacheMap == null) ||
                (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = statusListener;

        IntentFilter intentFilter;
        if (downloaderReceiver == null) {
            intentFilter = new IntentFilter(
                    "com.LanvoRix.music.FileDownloader.broadcast.DOWNLOADED"
            );
            intentFilter.addAction("com.LanvoRix.music.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.LanvoRix.music.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.LanvoRix.music.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.LanvoRix.music.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver,
                        intentFilter
                );
            }
        }
        if (saverReceiver == null) {
            intentFilter = new IntentFilter("com.LanvoRix.music.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);

                // Any save left over from an earlier registration no longer blocks a save of the
                // same file.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            intentFilter = new IntentFilter("com.LanvoRix.music.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);

                // Likewise, any load left over no longer blocks a new load of the same file.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            intentFilter = new IntentFilter("com.LanvoRix.music.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.LanvoRix.music.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * Receivers are unregistered before the final save, so no broadcast can change state
     * afterwards. The save must run before cacheMap is set to null, because startSaver needs the
     * map. The map's listeners are then detached, since the map can stay in the static registry
     * and would otherwise keep calling into this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // The save starts only if something changed since the last confirmed save.
        saveIfChanged();
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent and action. START_NOT_STICKY means the system does not restart a
     * killed service with a null intent. Unknown actions are ignored.
     */
    @Override
    public int onStartCommand(Intent intent, int
            flags, int startId) {
        String action = intent.getAction();

        // START only starts the service and runs onCreate when needed; it does nothing else.
        if (action.equals("com.LanvoRix.music.AudioCache.action.START")) {
        } else if (action.equals("com.LanvoRix.music.AudioCache.action.SAVE_CACHE")) {
            // A missing filename falls back to currentFilename. With ONLY_IF_CHANGED the save is
            // skipped unless a change came after the last confirmed save.
            String filename =
                    intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length
                    () > 0)) {
                filename = currentFilename;
            }
            boolean onlyIfChanged =
                    intent.getBooleanExtra("com.LanvoRix.music.extra.ONLY_IF_CHANGED", false);
            if ((!onlyIfChanged) || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.LanvoRix.music.AudioCache.action.LOAD_CACHE")) {
            // Only starts the loader and does not change currentFilename, so the result is applied
            // only when this file is already current.
            String filename =
                    intent.getStringExtra("com.LanvoRix.music.extra.FILENAME");
            if (((filename == null) || (filename.length() == 0)) &&
                    (currentFilename != null) && (currentFilename.length
                    () > 0)) {
                filename = currentFilename;
            }
            load(filename);
        } else if (action.equals("com.LanvoRix.music.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.LanvoRix.music.AudioCache.action.DOWNLOAD")) {
            // Passes the request on to download(), whose boolean result is dropped here.
            String cacheKey =
                    intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
            boolean overwrite =
                    intent.getBooleanExtra("com.LanvoRix.music.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.LanvoRix.music.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra
                            ("com.LanvoRix.music.extra.AUTOPLAY_INTENT");
            download(cacheKey, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.LanvoRix.music.AudioCache.action.DELETE")) {
            String cacheKey =
                    intent.getStringExtra("com.LanvoRix.music.extra.FROM_URI");
            delete(cacheKey);
        }

        return (START_NOT_STICKY);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Allow clients to call onRebind()
        return (true);
    }

    //----------------------------------------------
    // AudioCacheApi:
    //----------------------------------------------
    final void saveCache(String filename) {
        startSaver(filename, cacheMap);
    }

    @Override
    public final void setDownloaded(String cacheKey, boolean
            downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(cacheKey, downloaded);
        }
    }

    @Override
    public final void setStatus(String cacheKey, CacheItem.Status status) {
        if (cacheMap != null) {
            cacheMap.setStatus(cacheKey, status);
        }
    }

    @Override
    public final void setProgress(String cacheKey, int
            progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(cacheKey, progress);
        }
    }

    /**
     * With no map, an empty item from CacheItem.empty() is returned instead of null.
     */
    @Override
    public final CacheItem getItem(String cacheKey) {
        if (cacheMap != null) {
            return (cacheMap.getItem(cacheKey));
        } else {
            return (CacheItem.empty());
        }
    }

    /**
     * With no map, an empty string is returned instead of null.
     */
    @Override
    public final String getPath(String cacheKey) {
        if (cacheMap != null) {
            return (cacheMap.getPath(cacheKey));
        } else {
            return ("");
        }
    }

    @Override
    public final boolean isInCache(String cacheKey) {
        if (cacheMap != null) {
            return (cacheMap.contains(cacheKey));
        } else {
            return (false);
        }
    }

    @Override
    public final boolean isDownloaded(String cacheKey) {
        if (cacheMap != null) {
            return (cacheMap.isDownloaded(cacheKey));
        } else {
            return (false);
        }
    }

    /**
     * Plain download: no overwrite, no autoplay, no autoplay intent.
     */
    @Override
    public final boolean downloadSimple(String cacheKey) {
        return (download(cacheKey, false, false, null));

    }

    /**
     * Returns true when the key is already pending, when the file is already in the cache, or when
     * the download has been handed to FileDownloader. Returns false for a null or empty key, with
     * no map, or when DownloadPolicy.isAllowed() returns false.
     */
    @Override
    public final boolean download(String cacheKey, boolean
            overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(cacheKey)) {
            return true;
        }

        if ((cacheMap != null) && (cacheKey != null) && (cacheKey
                .length() > 0)) {
            // An item marked downloaded whose file is missing from disk falls through and is
            // downloaded again.
            if ((!overwrite) && (cacheMap.isDownloaded(cacheKey))) {
                String path = cacheMap.getPath(cacheKey);
                File cacheFile = new File(path);
                if (cacheFile.exists()) {
                    // Set to READY and reported as ALREADY_IN_CACHE with the path, without
                    // touching the foreground state or the count.
                    cacheMap.setStatus(cacheKey, CacheItem.Status.READY);

                    Intent intent = new Intent();
                    intent.setAction("com.LanvoRix.music.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);

                    intent.putExtra("com.LanvoRix.music.extra.FROM_URI", cacheKey);
                    intent.putExtra("com.LanvoRix.music.extra.TO_PATH", path);

                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (DownloadPolicy.isAllowed()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a download handed to FileDownloader counts and holds the foreground; its
                // completion gives both back.
                activeDownloads++;

                // Called for every download, which keeps the service in the foreground until the
                // count returns to zero.
                startForeground(
                        R.id.audio_download_notification,
                        notification
                );

                cacheMap.setStatus(cacheKey, CacheItem.Status.QUEUED);

                // Creates the cache directory before the path is generated and handed to the
                // downloader.
                new File(cacheMap.getDirectory()).mkdirs();
                String path = cacheMap.generatePath(cacheKey);
                // Stored before the request is built, so TO_PATH below is read back from the map.
                cacheMap.setPath(cacheKey, path);

                Intent intent = new Intent(
                        this,
                        FileDownloader.class
                );
                intent.putExtra("com.LanvoRix.music.extra.FROM_URI", cacheKey);
                intent.putExtra("com.LanvoRix.music.extra.TO_PATH", cacheMap.getPath(cacheKey));
                intent.putExtra("com.LanvoRix.music.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.LanvoRix.music.extra.AUTOPLAY", autoplay);
                // The downloader's broadcasts carry this name back, and FileDownloaderReceiver
                // uses it to decide whether the reply is current.
                intent.putExtra("com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.LanvoRix.music.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.LanvoRix.music.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.LanvoRix.music.extra.OVERWRITE", false);
                ArrayList<String> mimeTypes = new ArrayList<>();
                mimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.LanvoRix.music.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                startService(intent);

                // Once the key is pending, a later DOWNLOADING broadcast for it is not counted
                // again, and another download() for it returns true at once.
                addPendingDownload(cacheKey);

                return true;
            }
        }

        return (false);
    }

    /**
     * Returns true whenever the policy allows it and the item is marked downloaded, even before an
     * asynchronous delete has finished. The result then arrives as a DELETED or ERROR broadcast.
     */
    @Override
    public final boolean delete(String cacheKey) {
        if ((cacheMap != null) && (cacheKey != null) &&
                (cacheKey.length() > 0)) {
            if (DownloadPolicy.isAllowed()) {
                if (cacheMap.isDownloaded(cacheKey)) {
                    final String path = cacheMap.getPath(cacheKey);
                    // An empty path still returns true, but leaves the item unchanged.
                    if ((path != null) && (path.length() > 0)) {
                        File cacheFile = new File(path);
                        if (cacheFile.exists()) {
                            FileDeleteTask fileDeleteTask =
                                    new FileDeleteTask(
                                            new FileDeleteTask.DeleteCallback() {
                                                @Override
                                                public final void onDeleteFinished(
                                                        boolean
                                                                success) {
                                                    if (success) {
                                                        // Reads the cacheMap field when the task finishes,
                                                        // so it updates whichever map is current at that
                                                        // moment.
                                                        cacheMap.setDownloaded(cacheKey, false);
                                                        cacheMap.setStatus(cacheKey, CacheItem.Status.READY);

                                                        broadcastDeleted(cacheKey, path);
                                                    } else {
                                                        broadcastErrorMessage(
                                                                cacheKey,
                                                                getString(
                                                                        R.string.unable_to_delete_file,
                                                                        path
                                                                )
                                                        );
                                                    }
                                                }
                                            }
                                    ); fileDeleteTask.execute(path);
                        } else {
                            // A file already missing from disk is marked not downloaded at once,
                            // and no DELETED broadcast is sent.
                            cacheMap.setDownloaded(cacheKey, false);
                            cacheMap.setStatus(cacheKey, CacheItem.Status.READY);
                        }
                    }

                    return (true);
                }
            }
        }

        return (false);
    }
}
