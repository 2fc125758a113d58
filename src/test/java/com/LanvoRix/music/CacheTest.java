/*
 * Drives the download cache end to end under Robolectric. A local MediaServer serves files from
 * stubs/media, and AppHost wires up the bound cache and audio services and runs posted work. A
 * local broadcast receiver records cache events as text. Each test launches the main screen,
 * points the third playlist item at a server URL, picks context menu items by group id and waits
 * for the services. It then checks statuses, files on disk, saved cache maps, notifications and
 * playback.
 */
package com.LanvoRix.music;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * Prefix of the cache actions and broadcasts, e.g. A plus broadcast.DOWNLOADED or
     * action.DOWNLOAD.
     */
    static final String A = "com.LanvoRix.music.AudioCache.";
    /**
     * Extra that holds the cache key, the item's URI, in each recorded event.
     */
    static final String FILE = "com.LanvoRix.music.extra.FILE";
    MediaServer server;
    AppHost host;
    Context app;
    ActivityController<Audio586617> controller;
    Audio586617 activity;
    String key;
    final List<String> events = new ArrayList<>();
    /**
     * Every data source the media player is asked to prepare, in order; the last entry is the most
     * recent.
     */
    final List<DataSource> played = new ArrayList<>();
    Notification progress;
    NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs before AppHost creates the cache service, so that service starts with no maps kept
        // from an earlier test.
        forgetCacheMaps();
        server = new MediaServer(0, new File("stubs/media"));
        server.start();
        host = new AppHost();
        app = host.app;
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Default key; launch replaces it with the URI it gives the playlist item.
        key = url("/media/tone_c.wav");
        // Replaces the provider AppHost sets, so it must come after new AppHost(). It keeps the
        // same fixed duration but also records each source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_DURATION, 0);
        });
        IntentFilter filter = new IntentFilter(A + "broadcast.STATUS_CHANGE");
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED"}) {
            filter.addAction(A + "broadcast." + action);
        }
        filter.addAction("com.LanvoRix.music.FileDownloader.broadcast.PROGRESS");
        // An intent matches only if the filter lists every category the intent carries, so this is
        // needed for intents sent with CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The greedy pattern strips everything up to the last dot, e.g.
                // ...broadcast.STATUS_CHANGE becomes STATUS_CHANGE.
                String action = intent.getAction().replaceAll(".*\\.", "");
                if (action.equals("PROGRESS")) {
                    // Progress broadcasts are not logged as events; the current download
                    // notification is kept instead for the progress checks.
                    progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);
                } else {
                    // Each event is action, file, status and error message joined by spaces, with
                    // "null" for a missing extra, e.g. "STATUS_CHANGE <url> QUEUED null".
                    events.add(action + " " + intent.getStringExtra(FILE) + " "
                            + intent.getStringExtra("com.LanvoRix.music.extra.STATUS") + " "
                            + intent.getStringExtra("com.LanvoRix.music.extra.ERROR_MESSAGE"));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // Clearing in both setUp and tearDown keeps registered maps from reaching another test.
        forgetCacheMaps();
    }

    /** The map registry is static, and Robolectric keeps statics from test to test. */
    static void forgetCacheMaps() {
        // Each cache file name these tests use is registered with null.
        for (String name : new String[] {"audio_cache.dat", "Audio586617_cache.dat", "other.dat"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
    }

    String url(String path) {
        return "http://localhost:" + server.getPort() + path;
    }

    void launch(String uri) {
        // AppHost.launch also runs all pending work until nothing is left, so the screen and
        // services are settled when it returns.
        controller = host.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
        key = uri;
        // Row 2, the third playlist item, is the row every test acts on, and its uri is the cache
        // key.
        Audio586617_PlaylistManager.getCurrentPlaylist().getItem(2).uri = uri;
    }

    /** The row's context menu items of the group, as the activity builds them. */
    List<MenuItem> items(int index, int group) {
        // Builds the same menu the activity builds for the row, then keeps only one group. The
        // tests use groups as actions: 11 download and play, 12 download, 13 cancel, 14 play, 16
        // pause, 17 stop, 18 reset progress, 19 delete.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateContextMenu(menu, index);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                items.add(menu.getItem(i));
            }
        }
        return items;
    }

    boolean offers(int index, int group) {
        return !items(index, group).isEmpty();
    }

    void select(int index, int group) {
        // Picks the group's first item, asserts the activity handled it, then runs everything that
        // queued.
        assertTrue(activity.onContextItemSelected(items(index, group).get(0)));
        host.run();
    }

    void await(BooleanSupplier condition) {
        // Fails the test if the condition does not hold within the ten-second limit of runUntil.
        assertTrue(host.runUntil(condition));
    }

    boolean event(String text) {
        // Substring match over all recorded events, so "DOWNLOADED" alone matches an event for any
        // item.
        return events.stream().anyMatch(e -> e.contains(text));
    }

    AudioCacheMap saved(String name) throws Exception {
        // Loads the named map from app storage afresh, so checks see what was saved rather than
        // the service's state.
        return AudioCacheMap.load(app, name);
    }

    /** Writes a cache file holding one downloaded entry whose file exists. */
    String write(String name, String entry) throws Exception {
        // generatePath gives the cache's path for the entry; a one-byte file is written there so
        // the entry points at a real file.
        AudioCacheMap map = new AudioCacheMap(null);
        File file = new File(map.generatePath(entry));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[] {1});
        map.setPath(entry, file.getPath());
        map.setDownloaded(entry, true);
        map.save(app, name);
        return file.getPath();
    }

    String download() {
        select(2, 12);
        // Waits until the service reports the key as downloaded and a DOWNLOADED event has also
        // been recorded.
        await(() -> host.cacheService.isDownloaded(key) && event("DOWNLOADED"));
        return host.cacheService.getPath(key);
    }

    @Test
    public void downloadFromContextMenu() throws Exception {
        launch(key);
        String path = download();
        // This key's status changes must come in exactly this order; the third space-separated
        // field of an event is the status.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), events.stream()
                .filter(e -> e.startsWith("STATUS_CHANGE " + key + " ")).map(e -> e.split(" ")[2])
                .collect(Collectors.toList()));
        // The last captured notification shows its progress equal to its maximum, so the download
        // ran to the end.
        assertEquals(32044, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(32044, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The file lies directly in the directory of a default cache map.
        assertEquals(new File(new AudioCacheMap(null).getDirectory()), new File(path).getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/media/tone_c.wav").toPath()),
                Files.readAllBytes(new File(path).toPath()));
        assertEquals(path, saved("audio_cache.dat").getPath(key));
        assertTrue(saved("audio_cache.dat").isDownloaded(key));
        // Once downloaded, the row offers delete and no longer offers download.
        assertTrue(offers(2, 19));
        assertFalse(offers(2, 12));
    }

    @Test
    public void downloadAndPlayPlaysTheFile() {
        launch(key);
        select(2, 11);
        await(() -> host.audioService.isPlaying());
        String path = host.cacheService.getPath(key);
        assertTrue(new File(path).exists());
        // Download and play ends with the player on the downloaded file's path rather than the
        // URL.
        assertEquals(DataSource.toDataSource(path), played.get(played.size() - 1));
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
    }

    @Test
    public void cancelDownload() {
        // Waiting for a non-empty file makes sure the download has started before cancel is
        // chosen.
        launch(url("/stream"));
        select(2, 12);
        await(() -> new File(host.cacheService.getPath(key)).length() > 0);
        assertTrue(offers(2, 13));
        select(2, 13);
        await(() -> host.cacheService.getItem(key).status == CacheItem.Status.CANCELLED);
        // Cancel removes the partial file, leaves the key not downloaded and brings the download
        // item back.
        assertFalse(new File(host.cacheService.getPath(key)).exists());
        assertFalse(host.cacheService.isDownloaded(key));
        assertTrue(offers(2, 12));
    }

    @Test
    public void deleteDownload() {
        launch(key);
        String path = download();
        select(2, 19);
        // No waiting is needed here, because select already ran all the work that the delete
        // queued.
        assertFalse(new File(path).exists());
        assertFalse(host.cacheService.isDownloaded(key));
        assertEquals(CacheItem.Status.READY, host.cacheService.getItem(key).status);
        assertTrue(event("DELETED"));
        assertTrue(offers(2, 12));
    }

    @Test
    public void serverErrorsEndInError() {
        // The expected error message carries text/html, the type the cache rejects; the status
        // field of this ERROR event is null.
        launch(url("/7.html"));
        select(2, 12);
        await(() -> event("ERROR " + key + " null "
                + app.getString(R.string.cache_download_unacceptable_type, "text/html")));
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(key).status);
        // The same row is then pointed at a missing file, which must end in the 404 message, ERROR
        // status and no file on disk.
        Audio586617_PlaylistManager.getCurrentPlaylist().getItem(2).uri = key = url("/media/none.wav");
        select(2, 12);
        await(() -> event(app.getString(R.string.cache_download_http_error, 404)));
        assertEquals(CacheItem.Status.ERROR, host.cacheService.getItem(key).status);
        assertFalse(new File(host.cacheService.getPath(key)).exists());
    }

    @Test
    public void cacheFilesLoadedAndOldOneMergedOnce() throws Exception {
        // On first launch the old Audio586617_cache.dat is merged and then deleted and marked not
        // found. A copy written later must be left alone and must not be merged.
        String path = write("audio_cache.dat", key);
        String old = url("/media/old.wav");
        write("Audio586617_cache.dat", old);
        launch(key);
        assertTrue(host.cacheService.isDownloaded(key));
        assertTrue(offers(2, 19));
        assertTrue(host.cacheService.isDownloaded(old));
        assertFalse(app.getFileStreamPath("Audio586617_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(app, "Audio586617_cache.dat"));
        // Closing the screen fully before relaunching checks that the merge happens only once.
        controller.pause().stop().destroy();
        String again = url("/media/again.wav");
        write("Audio586617_cache.dat", again);
        launch(key);
        assertFalse(host.cacheService.isInCache(again));
        assertTrue(app.getFileStreamPath("Audio586617_cache.dat").exists());
        assertEquals(path, host.cacheService.getPath(key));
    }

    @Test
    public void downloadUnderAnotherCacheFileIsRecordedThere() throws Exception {
        // Switching to other.dat before the screen exists makes the download below record there;
        // after launch the key is not in the active map.
        host.cacheService.switchCache("other.dat", false); // the cache file another screen uses
        host.run();
        // The download is started on the service directly, not through the menu.
        host.cacheService.download(key, false, false, null);
        launch(key);
        await(() -> event("DOWNLOADED"));
        String path = saved("other.dat").getPath(key);
        assertTrue(saved("other.dat").isDownloaded(key));
        assertTrue(new File(path).exists());
        assertFalse(host.cacheService.isInCache(key));
    }

    @Test
    public void fileDeletedOutsideTheAppIsNoLongerDownloaded() {
        launch(key);
        assertTrue(new File(download()).delete());
        // After the screen stops and restarts, the service no longer reports the deleted file as
        // downloaded.
        controller.pause().stop().start().resume();
        host.run();
        assertFalse(host.cacheService.isDownloaded(key));
        assertTrue(offers(2, 12));
    }

    @Test
    public void playPauseStopAndResetProgressActOnTheRow() {
        launch(key);
        select(2, 14);
        assertEquals(AudioService.State.Playing, host.audioService.getState());
        assertEquals(2, host.audioService.getPlaylist().getCurrentIndex());
        // Advancing the main looper clock by five seconds moves the playback position at least
        // that far.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertTrue(host.audioService.getCurrentPosition() >= 5000);
        select(2, 18);
        // Reset progress puts the position back under one second while playback continues.
        assertTrue(host.audioService.getCurrentPosition() < 1000);
        select(2, 16);
        assertEquals(AudioService.State.Paused, host.audioService.getState());
        assertTrue(offers(2, 17));
        select(2, 17);
        assertEquals(AudioService.State.Stopped, host.audioService.getState());
    }

    @Test
    public void serviceIntentsWorkWithoutTheScreen() throws Exception {
        // The screen is destroyed first, so every step below goes through service intents only.
        launch(key);
        controller.pause().stop().destroy();
        app.startService(intent("DOWNLOAD").putExtra("com.LanvoRix.music.extra.FROM_URI", key));
        await(() -> host.cacheService.isDownloaded(key) && event("DOWNLOADED"));
        String path = host.cacheService.getPath(key);
        assertTrue(new File(path).exists());
        assertTrue(saved("audio_cache.dat").isDownloaded(key));
        // A second DOWNLOAD of a downloaded key keeps the same path and leaves no download
        // notification.
        app.startService(intent("DOWNLOAD").putExtra("com.LanvoRix.music.extra.FROM_URI", key));
        host.run();
        assertEquals(path, host.cacheService.getPath(key));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        app.startService(intent("DELETE").putExtra("com.LanvoRix.music.extra.FROM_URI", key));
        host.run();
        assertFalse(new File(path).exists());
        assertTrue(event("DELETED"));
        // SAVE_CACHE writes the map after the delete, so the saved file no longer marks the key as
        // downloaded.
        app.startService(intent("SAVE_CACHE"));
        host.run();
        assertFalse(saved("audio_cache.dat").isDownloaded(key));
        String other = url("/media/other.wav");
        // A map written outside the service is read by LOAD_CACHE, which broadcasts LOADED.
        write("audio_cache.dat", other);
        app.startService(intent("LOAD_CACHE"));
        host.run();
        assertTrue(host.cacheService.isDownloaded(other));
        assertTrue(event("LOADED"));
    }

    Intent intent(String action) {
        // Each intent carries an action, so it never equals the cache service's plain bind intent
        // that AppHost skips.
        return new Intent(A + "action." + action, null, app, AudioCacheService.class);
    }
}
