/*
 * Handles one intent at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound type from extras. copy streams the source into the public folder for that
 * type, and insert registers the copy in MediaStore. The new row then becomes the default sound of
 * that type. Any exception along this path ends in a local ERROR broadcast instead of
 * RINGTONE_SET.
 */
package com.LanvoRix.music;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (asset, local file or web file) into the public Ringtones, Notifications or
 * Alarms folder, adds it to MediaStore and makes it the default sound of that type. Broadcasts
 * RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra name and broadcast action is this prefix plus a suffix, e.g. the prefix followed
     * by RINGTONE_SET.
     */
    private static final String PREFIX = "com.LanvoRix.music.SetRingtoneService.";
    public static final String AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    public static final String AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    public static final String RINGTONE_SET = PREFIX + "RINGTONE_SET";
    public static final String ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A missing type defaults to TYPE_RINGTONE, which selects the Ringtones folder and sets
        // IS_RINGTONE in insert.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File file = copy(item, folder, type);
            // item.title is read only after copy; a null item has already thrown at copy and been
            // caught below.
            Uri uri = insert(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (Exception e) {
            result = new Intent(ERROR);
        }
        // Every category of an intent must be listed in a receiver's IntentFilter for it to match,
        // so receivers must add CATEGORY_DEFAULT.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Notification and alarm types get their own folders; any other type value, not only
        // TYPE_RINGTONE, falls to Ringtones.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION
                ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM
                        ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The mkdirs result is ignored; if the folder can't be made, the FileOutputStream below
        // throws instead.
        dir.mkdirs();
        // The copy keeps the source's base name, so setting the same item again overwrites the
        // earlier file.
        File file = new File(dir, AudioItem.baseName(item.uri));
        InputStream in = open(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                // The nested finally blocks close the output before the input, and they close the
                // input even when opening the output fails.
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // An asset inside a folder opens as folder/uri, e.g. folder tones and uri a.mp3 give
            // tones/a.mp3; a null or empty folder uses the uri alone.
            return getAssets().open(folder != null && folder.length() > 0
                    ? folder + "/" + item.uri : item.uri);
        }
        if (item.hasWebUri()) {
            // No timeouts are set on this connection; an HTTP error status makes getInputStream
            // throw IOException.
            return ((HttpURLConnection) new URL(item.uri).openConnection()).getInputStream();
        }
        // Any other item is treated as a file URI, and only its path part is opened.
        return new FileInputStream(Uri.parse(item.uri).getPath());
    }

    private Uri insert(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        // The MIME type is guessed from the file extension alone and is null for an unknown one.
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(path));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The path decides whether the internal or external audio table is used.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
        // A file set before has a row already; it is replaced.
        getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});
        // A null result means the provider took no row; it is turned into an IOException so that
        // onHandleIntent reports ERROR.
        Uri uri = getContentResolver().insert(table, values);
        if (uri == null) {
            throw new IOException("MediaStore did not take " + path);
        }
        return uri;
    }
}
