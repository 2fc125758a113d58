package com.LanvoRix.music;

import android.os.Environment;

/**
 * Downloads go to external storage, so they are allowed only while it is mounted writable.
 */
public final class DownloadPolicy {
    private DownloadPolicy() {
    }

    /**
     * Read-only or unmounted storage gives false.
     */
    public static boolean isAllowed() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
