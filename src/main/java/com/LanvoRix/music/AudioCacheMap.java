/*
 * Keeps cache entries in a synchronized HashMap: reads take the map's lock and return a copy or a
 * default, while setters create the entry on first write through obtain. Status changes and
 * deletions of replaced downloaded files are reported through two public listener fields, each
 * read once into a local before the call. setPath ties a path to the downloaded flag, generatePath
 * makes unique names under the external audio directory, and save and load write and read a flat
 * binary format; merge combines two maps.
 */
package com.LanvoRix.music;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The download cache: one CacheItem per cache key (the item's uri). Safe to use from several
 * threads; the listeners are called outside the lock, on the thread that made the change.
 */
public class AudioCacheMap {
    /**
     * Receives the key, the replaced path and whether deletion succeeded after setPath swaps out a
     * downloaded file.
     */
    public interface DeleteListener {
        void onFileDeleted(String cacheKey, String deletedPath, boolean success);
    }

    /**
     * One shared map with no delete listener; every user of EMPTY sees the same entries.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Static, so two paths made in the same millisecond, even by different maps, still differ in
     * their counter part.
     */
    private static final AtomicInteger pathCounter = new AtomicInteger();

    /**
     * Single calls lock through the wrapper; every multi-step read or write below synchronizes on
     * this same object, which is the wrapper's own lock.
     */
    private final Map<String, CacheItem> items =
            Collections.synchronizedMap(new HashMap<String, CacheItem>());

    /**
     * Public and written without locking; each use copies the field into a local first, so the
     * null check and the call see the same listener.
     */
    public StatusListener statusListener;
    public DeleteListener deleteListener;

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Caller must hold the items lock; creates an entry for an unknown key, so every setter adds
     * the key while the getters leave the map unchanged.
     */
    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    /** A copy of the entry, or CacheItem.empty() when there is none. */
    public CacheItem getItem(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // A copy, so the caller can read or change it without the lock and without touching
            // the stored entry.
            return (item != null) ? new CacheItem(item) : CacheItem.empty();
        }
    }

    public String getPath(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            // An unknown key gives an empty string, not null, so callers can test its length.
            return (item != null) ? item.path : "";
        }
    }

    public CacheItem.Status getStatus(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return (item != null) ? item.status : CacheItem.Status.NONE;
        }
    }

    public boolean isDownloaded(String key) {
        synchronized (items) {
            CacheItem item = items.get(key);
            return (item != null) && item.downloaded;
        }
    }

    /**
     * No explicit block needed: containsKey is a single call and the wrapper locks it.
     */
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    public void setDownloaded(String key, boolean downloaded) {
        synchronized (items) {
            obtain(key).downloaded = downloaded;
        }
    }

    public void setStatus(String key, CacheItem.Status status) {
        boolean changed;
        synchronized (items) {
            CacheItem item = obtain(key);
            // Compared before assigning, so setting the same status twice notifies only once.
            changed = (item.status != status);
            item.status = status;
        }
        // The listener runs after the lock is released, so it can call back into this map without
        // blocking other threads meanwhile.
        StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgress(String key, int progress) {
        synchronized (items) {
            obtain(key).progress = progress;
        }
    }

    /**
     * Records a new path. A different path means the entry is no longer downloaded; a downloaded
     * file at the old path is deleted and deleteListener hears the result.
     */
    public void setPath(final String key, String path) {
        String oldPath = null;
        synchronized (items) {
            // Given an entry downloaded at path A and a new path B, the flag is cleared and A is
            // queued for deletion only if A is non-empty and still exists on disk; given A again,
            // the entry keeps its flag.
            CacheItem item = obtain(key);
            if (!item.path.equals(path)) {
                if (item.downloaded && (item.path.length() > 0) && new File(item.path).exists()) {
                    oldPath = item.path;
                }
                item.downloaded = false;
            }
            item.path = path;
        }
        // Deletion starts after the lock is released, so the file work and the listener callback
        // never run while the map is locked.
        if (oldPath != null) {
            final String deletedPath = oldPath;
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onFileDeleted(key, deletedPath, success);
                    }
                }
            }).execute(deletedPath);
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.LanvoRix.music/files/audio").getPath();
    }

    /** A new file path in getDirectory() on every call, with the key's base name and extension. */
    public String generatePath(String key) {
        String name = AudioItem.baseName(key);
        String extension = "";
        int dot = name.lastIndexOf('.');
        if (dot >= 0) {
            extension = name.substring(dot);
            name = name.substring(0, dot);
        }
        return new File(getDirectory(), name + "_" + System.currentTimeMillis() + "_"
                + pathCounter.incrementAndGet() + extension).getPath();
    }

    /** Copies the other map's entries into this one; the other map's entries win. */
    public void merge(AudioCacheMap other) {
        // Entries are copied under the other map's lock, then stored under this one, so the two
        // locks are never held together and two maps merging into each other cannot deadlock; no
        // listener fires for merged entries.
        List<CacheItem> copies = new ArrayList<>();
        synchronized (other.items) {
            for (CacheItem item : other.items.values()) {
                copies.add(new CacheItem(item));
            }
        }
        synchronized (items) {
            for (CacheItem item : copies) {
                items.put(item.filename, item);
            }
        }
    }

    /** Writes the entries to the app's file of this name. */
    public void save(Context context, String filename) throws IOException {
        // try-with-resources closes the stream even when a write fails; the failure still reaches
        // the caller.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            // Held for the whole write so the count matches the entries that follow. Layout: int
            // count, then per entry key, path, downloaded flag, status name and progress; load
            // reads the same order.
            synchronized (items) {
                out.writeInt(items.size());
                for (CacheItem item : items.values()) {
                    out.writeUTF(item.filename);
                    out.writeUTF(item.path);
                    out.writeBoolean(item.downloaded);
                    out.writeUTF(item.status.name());
                    out.writeInt(item.progress);
                }
            }
        }
    }

    /**
     * Reads what save() wrote into a new map without listeners; a missing file throws
     * FileNotFoundException.
     */
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(filename)))) {
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                try {
                    // An unknown status name becomes an IOException, so AudioCacheLoader reports
                    // it as ERROR like any unreadable file; a truncated file fails the same way
                    // through EOFException.
                    item.status = CacheItem.Status.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                item.progress = in.readInt();
                // Stored without obtain or locking: the map is still local to this method.
                map.items.put(item.filename, item);
            }
        }
        return map;
    }
}
