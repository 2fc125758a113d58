/*
 * Holds a track's uri, display texts and type, and classifies the uri: a relative path without a
 * scheme is an asset, an http or https uri is a web uri, and only web uris of non-live types are
 * downloadable. Items travel as Parcels with fields in one fixed order; equality covers every
 * field while isSameItem matches on uri alone.
 */
package com.LanvoRix.music;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.Locale;

/**
 * One track of a playlist: an asset of the playlist folder, a file path or a web URL.
 */
public class AudioItem implements Parcelable {
    public enum Type {
        FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "file" gives FILE, "live_stream" gives LIVE_STREAM (the resource array values). */
        public static Type fromString(String s) {
            // Locale.US keeps upper-casing independent of the device language, where a Turkish
            // locale would give live_stream a dotted capital I; any other string makes valueOf
            // throw IllegalArgumentException, and null throws NullPointerException.
            return valueOf(s.toUpperCase(Locale.US));
        }
    }

    /**
     * One shared instance: empty() returns it every time, so its public fields are common to all
     * callers.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one side alone shifts every later
     * field.
     */
    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /** The last path segment without the query, e.g. "a/b.wav?x=1" gives "b.wav". */
    public static String baseName(String uri) {
        // Cut at the first ? before looking for the last slash, so slashes inside a query are
        // ignored; a uri without a slash returns its whole path.
        int query = uri.indexOf('?');
        String path = query < 0 ? uri : uri.substring(0, query);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public static boolean isSameItem(AudioItem a, AudioItem b) {
        // Matches on uri alone, ignoring case, so one track under different titles counts as the
        // same item; false when either item or the first uri is null.
        return a != null && b != null && a.uri != null && a.uri.equalsIgnoreCase(b.uri);
    }

    public boolean hasWebUri() {
        String lower = uri == null ? "" : uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** A relative path without a scheme names a file in the playlist's asset folder. */
    public boolean isAsset() {
        return uri != null && !uri.startsWith("/") && Uri.parse(uri).getScheme() == null;
    }

    public boolean isDownloadable() {
        return hasWebUri() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsUtil.equal(uri, other.uri) && EqualsUtil.equal(title, other.title)
                && EqualsUtil.equal(description, other.description)
                && EqualsUtil.equal(album, other.album) && EqualsUtil.equal(artist, other.artist)
                && EqualsUtil.equal(year, other.year) && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash equally.
        return Arrays.hashCode(new Object[] {uri, title, description, album, artist, year, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
