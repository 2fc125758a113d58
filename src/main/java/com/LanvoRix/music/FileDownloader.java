/*
 * Runs HTTP downloads as a started service. Each start intent carrying FROM_URI and TO_PATH
 * becomes a Download whose worker thread fetches the body into that file, while the main thread
 * keeps the map of running downloads. Every download reports its stages as local broadcasts that
 * repeat the start intent's uri, path, autoplay and cache filename extras, so receivers can match
 * them to their request. A CANCEL intent for the same uri flags the running Download and closes
 * its connection. The map changes only on the main thread, and the service asks to stop once the
 * map is empty.
 */
package com.LanvoRix.music;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, each download on its own thread, and reports through
 * local broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and ERROR. The CANCEL action stops
 * the download of its FROM_URI. The service stops itself when no download runs.
 */
public class FileDownloader extends Service {
    private static final String ACTION_CANCEL = "com.LanvoRix.music.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR, built in newBroadcast.
     */
    private static final String BROADCAST_PREFIX = "com.LanvoRix.music.FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = "com.LanvoRix.music.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.LanvoRix.music.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.LanvoRix.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_AUTOPLAY = "com.LanvoRix.music.extra.AUTOPLAY";
    private static final String EXTRA_AUTOPLAY_INTENT = "com.LanvoRix.music.extra.AUTOPLAY_INTENT";
    private static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.LanvoRix.music.extra.AUDIO_CACHE_FILENAME";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
            "com.LanvoRix.music.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.LanvoRix.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.LanvoRix.music.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.LanvoRix.music.extra.ERROR_MESSAGE";
    /**
     * PROGRESS broadcasts come at most once per this many milliseconds, except the one for the
     * last byte of a known length.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;

    /** Running downloads by FROM_URI; used on the main thread only. */
    private final Map<String, Download> downloads = new HashMap<>();
    private Handler mainHandler;
    /**
     * The newest start id. stopSelf(lastStartId) stops the service only if no later start command
     * has arrived, so a download started meanwhile is not cut off.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only and offers no binding.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A cancel for a uri with no running download does nothing, and the empty-map check below
        // then stops the service.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            Download download = downloads.get(fromUri);
            if (download != null) {
                download.cancel();
            }
        } else {
            Download download = new Download(intent);
            // A second start for a uri that is already running replaces the map entry. The older
            // Download keeps running on its thread, and its finish step leaves the newer entry in
            // place.
            downloads.put(fromUri, download);
            new Thread(download, "FileDownloader").start();
        }
        if (downloads.isEmpty()) {
            stopSelf(lastStartId);
        }
        // If the process is killed, the service is not restarted unless start intents are still
        // pending.
        return START_NOT_STICKY;
    }

    final class Download implements Runnable {
        private final Intent start;
        private final String fromUri;
        private final String toPath;
        /**
         * Both fields are volatile because cancel runs on the main thread while run and copy read
         * them on the worker thread.
         */
        private volatile boolean cancelled;
        private volatile HttpURLConnection connection;

        Download(Intent start) {
            this.start = start;
            fromUri = start.getStringExtra(EXTRA_FROM_URI);
            toPath = start.getStringExtra(EXTRA_TO_PATH);
        }

        /** Called on the main thread; closing the connection ends a blocked read. */
        void cancel() {
            // The flag is set before disconnecting, so the IOException the disconnect causes in
            // the worker ends as CANCELLED rather than ERROR.
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null) {
                c.disconnect();
            }
        }

        @Override
        public void run() {
            broadcast(newBroadcast("DOWNLOADING"));
            File file = new File(toPath);
            String message = null;
            HttpURLConnection c = null;
            try {
                c = (HttpURLConnection) new URL(fromUri).openConnection();
                // The connection is published only after openConnection. A cancel before this
                // point is still seen through the cancelled flag in copy's loop.
                connection = c;
                c.setRequestProperty("Accept", start.getStringExtra(EXTRA_ACCEPT_HEADER));
                int code = c.getResponseCode();
                String type = baseType(c.getContentType());
                // Any status outside 200..299, e.g. 404, ends as ERROR with the code in the
                // message, and no body is read.
                if ((code < 200) || (code >= 300)) {
                    message = getString(R.string.cache_download_http_error, code);
                } else if (start.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES)
                        .contains(type)) {
                    // The type is matched as a base type, so "audio/mpeg; charset=x" is checked as
                    // "audio/mpeg".
                    message = getString(R.string.cache_download_unacceptable_type, type);
                } else {
                    copy(c, file);
                }
            } catch (IOException e) {
                // Some IOExceptions carry no message; toString then gives at least the exception
                // class name.
                message = e.getMessage();
                if (message == null) {
                    message = e.toString();
                }
            } finally {
                if (c != null) {
                    c.disconnect();
                }
            }

            Intent result;
            // Cancellation wins over an error, so a read broken by cancel's disconnect reports
            // CANCELLED.
            if (cancelled) {
                result = newBroadcast("CANCELLED");
            } else if (message != null) {
                result = newBroadcast("ERROR");
                result.putExtra(EXTRA_ERROR_MESSAGE, message);
            } else {
                result = newBroadcast("DOWNLOADED");
            }
            if (cancelled || (message != null)) {
                // The partial or empty file is removed on cancel or error, so only a DOWNLOADED
                // result leaves a file at TO_PATH.
                file.delete();
            }
            broadcast(result);

            // The map is only touched on the main thread, so the removal and the stop check are
            // posted there instead of run on this worker.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The entry is removed only while it is still this Download; after a restart
                    // for the same uri, the newer one stays.
                    if (downloads.get(fromUri) == Download.this) {
                        downloads.remove(fromUri);
                    }
                    if (downloads.isEmpty()) {
                        stopSelf(lastStartId);
                    }
                }
            });
        }

        private void copy(HttpURLConnection c, File file) throws IOException {
            // An unknown length (-1) becomes 0. In that case done == total never holds, and
            // reports come from the timer alone.
            long total = Math.max(c.getContentLength(), 0);
            long done = 0;
            // Starting one interval in the past makes the first chunk always report: at uptime 0,
            // 0 - (-500) = 500.
            long lastReport = -PROGRESS_INTERVAL_MS;
            byte[] buffer = new byte[8192];
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                int n;
                // cancelled is checked before each read, so a cancel stops the copy after the
                // current chunk even if the disconnect did not break the read.
                while (!cancelled && ((n = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, n);
                    done += n;
                    long now = SystemClock.uptimeMillis();
                    // Example with a 1000-byte length: a 400-byte chunk at 100 ms reports, another
                    // at 300 ms does not, and the last at 350 ms reports because done reaches
                    // 1000.
                    if ((now - lastReport >= PROGRESS_INTERVAL_MS) || (done == total)) {
                        lastReport = now;
                        Intent progress = newBroadcast("PROGRESS");
                        progress.putExtra(EXTRA_PROGRESS_BYTES, done);
                        progress.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcast(progress);
                    }
                }
            }
        }

        private Intent newBroadcast(String name) {
            Intent intent = new Intent(BROADCAST_PREFIX + name);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, toPath);
            // The start intent's extras are echoed in every broadcast, so receivers learn the
            // autoplay request and cache filename without keeping their own record.
            intent.putExtra(EXTRA_AUTOPLAY, start.getBooleanExtra(EXTRA_AUTOPLAY, false));
            intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                    (Parcelable) start.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                    start.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
            return intent;
        }

        private void broadcast(Intent intent) {
            // LocalBroadcastManager keeps these broadcasts inside this process; it is called here
            // from the worker thread.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }

    /** The media type without parameters, lower case; "" when there is none. */
    private static String baseType(String contentType) {
        // A missing Content-Type header gives "", which is then looked up in the unacceptable list
        // like any other type.
        if (contentType == null) {
            return "";
        }
        int semicolon = contentType.indexOf(';');
        if (semicolon >= 0) {
            contentType = contentType.substring(0, semicolon);
        }
        // Locale.ROOT keeps lowercasing independent of the device language; e.g. "AUDIO/MPEG;
        // charset=UTF-8" becomes "audio/mpeg".
        return contentType.trim().toLowerCase(Locale.ROOT);
    }
}
