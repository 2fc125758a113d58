/*
 * Holds a playlist's tracks and the current track index, and moves that index forward or back
 * through either list order or a stored shuffle order, with repeat rules deciding what happens at
 * the end. Builder makes a playlist from parallel resource arrays, and Expander does the same on
 * the manager's worker thread while the main thread may cancel. Both go through create, which
 * derives name and folder from the id and clamps the start index. Storage saves a playlist to a
 * private app file as one UTF-8 JSON object and loads it back, after which Playlist(Storage,
 * Context) takes it over field by field.
 */
package com.LanvoRix.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with its current index, play and repeat modes and shuffle order. Its assets
 * live in the asset folder {@code folder + "/" + item.uri}.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayMode { SEQUENTIAL, SHUFFLE }

    public enum ListMode { AUTOMATIC }

    public enum Action { MANUAL, COMPLETED }

    /**
     * create sets filename to the id as well. matches compares playlists by id alone.
     */
    public String id;
    public String name;
    public String filename;
    public String folder;
    public String className;
    public ListMode playlistMode = ListMode.AUTOMATIC;
    public PlayMode playMode = PlayMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public boolean temporary;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * Lists the track indexes in play order for SHUFFLE; position and indexAt translate between a
     * place in this order and trackIndex.
     */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    /**
     * toJson does not write this field, so a loaded playlist starts as Stopped.
     */
    public AudioService.State playerState = AudioService.State.Stopped;
    public Builder.Source source;
    public int trackPosition;
    /** The current index. */
    public int trackIndex = -1;
    /**
     * Saved and restored as is; nothing in this class reads it.
     */
    public int flags;

    private Playlist() {
    }

    /** Rebuilds the playlist that {@link Storage#load} read. */
    public Playlist(Storage storage, Context context) {
        // Expects a Storage whose load reached DONE. The items and shuffleOrder lists are taken
        // over, not copied, so this playlist and the loaded one share them.
        Playlist p = storage.playlist;
        id = p.id;
        name = p.name;
        filename = p.filename;
        folder = p.folder;
        className = p.className;
        playlistMode = p.playlistMode;
        playMode = p.playMode;
        repeatMode = p.repeatMode;
        temporary = p.temporary;
        items = p.items;
        shuffleOrder = p.shuffleOrder;
        source = p.source;
        trackPosition = p.trackPosition;
        trackIndex = p.trackIndex;
        flags = p.flags;
    }

    /** id and filename are the given id, name its last segment, folder its first. */
    private static Playlist create(String id, List<AudioItem> items, int index) {
        Playlist p = new Playlist();
        p.id = id;
        p.filename = id;
        // Example: the id "rock/live/set" gives the name "set" and the folder "rock"; "jazz", with
        // no slash, gives "jazz" for both.
        p.name = id.substring(id.lastIndexOf('/') + 1);
        int slash = id.indexOf('/');
        p.folder = slash < 0 ? id : id.substring(0, slash);
        p.items = items;
        // isValidIndex already sees the new items, so an out-of-range index falls back to 0, or to
        // -1 for an empty list.
        p.trackIndex = p.isValidIndex(index) ? index : (items.isEmpty() ? -1 : 0);
        // shuffleOrder must list every index before next or previous runs in SHUFFLE mode, which
        // this guarantees for a newly made playlist.
        p.shuffle();
        return p;
    }

    private static AudioItem item(String[] files, String[] titles, String[] descriptions,
            String[] types, int i) {
        // The four arrays are read at the same index i, so each must be at least as long as files.
        return new AudioItem(files[i], titles[i], descriptions[i],
                AudioItem.Type.fromString(types[i]));
    }

    /**
     * Nothing to check: a playlist keeps its fields consistent itself. The screen only calls this
     * before it compares playlists, so it is left a no-op.
     */
    public static void validate() {
    }

    public static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    public boolean matches(Playlist other) {
        // Two playlists that both have null ids also match.
        return other != null && EqualsUtil.equal(id, other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return trackIndex;
    }

    public void setCurrentIndex(int index) {
        // Out-of-range indexes are ignored, leaving the current track unchanged.
        if (isValidIndex(index)) {
            trackIndex = index;
        }
    }

    public boolean isCurrentIndex(int index) {
        // With trackIndex -1, as for an empty list, no row index is current.
        return trackIndex == index;
    }

    public AudioItem getCurrentItem() {
        return getItem(trackIndex);
    }

    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** A new random order of 0..size-1. */
    public void shuffle() {
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            shuffleOrder.add(i);
        }
        // Each call replaces the old order with a fresh one, so the current track's place in play
        // order changes too.
        Collections.shuffle(shuffleOrder);
    }

    /**
     * Moves to the next track in play order. MANUAL wraps at the end; COMPLETED stays for
     * ONE_TRACK, wraps for ALL_TRACKS and returns false at the end for OFF.
     */
    public boolean next(Action action) {
        if (size() == 0) {
            return false;
        }
        // ONE_TRACK repeats only on completion; a MANUAL next still advances.
        if (action == Action.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // Example with 3 tracks in SEQUENTIAL mode and trackIndex 2: COMPLETED with OFF returns
        // false and keeps 2, while MANUAL, or COMPLETED with ALL_TRACKS, goes to 0. In SHUFFLE
        // with shuffleOrder [2,0,1] and trackIndex 0, position 1 becomes 2, so trackIndex becomes
        // 1.
        int position = position() + 1;
        if (position >= size()) {
            if (action == Action.COMPLETED && repeatMode == RepeatMode.OFF) {
                return false;
            }
            position = 0;
        }
        trackIndex = indexAt(position);
        return true;
    }

    /** Moves to the previous track in play order, wrapping at the start. */
    public boolean previous() {
        if (size() == 0) {
            return false;
        }
        // With trackIndex -1, position is -1 and so -2 here, which wraps to the last track in play
        // order; next from -1 goes to position 0, the first track.
        int position = position() - 1;
        trackIndex = indexAt(position < 0 ? size() - 1 : position);
        return true;
    }

    private boolean shuffled() {
        return playMode == PlayMode.SHUFFLE;
    }

    private int position() {
        // indexOf gives -1 when trackIndex is not in the order, e.g. when it is -1.
        return shuffled() ? shuffleOrder.indexOf(trackIndex) : trackIndex;
    }

    private int indexAt(int position) {
        // position must be in 0..size-1 here; next and previous wrap it before the call.
        return shuffled() ? shuffleOrder.get(position) : position;
    }

    private JSONObject toJson() throws JSONException {
        JSONArray list = new JSONArray();
        for (AudioItem item : items) {
            // Item fields go through json, so a null album, artist or year is stored as JSON null,
            // which string turns back into null.
            list.put(new JSONObject()
                    .put("uri", json(item.uri))
                    .put("title", json(item.title))
                    .put("description", json(item.description))
                    .put("album", json(item.album))
                    .put("artist", json(item.artist))
                    .put("year", json(item.year))
                    .put("type", item.type.name()));
        }
        // Enums are stored by name and nulls as JSON null; playerState is left out.
        return new JSONObject()
                .put("id", json(id))
                .put("name", json(name))
                .put("filename", json(filename))
                .put("folder", json(folder))
                .put("className", json(className))
                .put("playlistMode", json(playlistMode))
                .put("playMode", json(playMode))
                .put("repeatMode", json(repeatMode))
                .put("source", json(source))
                .put("temporary", temporary)
                .put("trackIndex", trackIndex)
                .put("trackPosition", trackPosition)
                .put("flags", flags)
                .put("shuffleOrder", new JSONArray(shuffleOrder))
                .put("items", list);
    }

    private static Playlist fromJson(JSONObject o) throws JSONException {
        Playlist p = new Playlist();
        p.id = string(o, "id");
        p.name = string(o, "name");
        p.filename = string(o, "filename");
        p.folder = string(o, "folder");
        p.className = string(o, "className");
        p.playlistMode = value(ListMode.class, o, "playlistMode");
        p.playMode = value(PlayMode.class, o, "playMode");
        p.repeatMode = value(RepeatMode.class, o, "repeatMode");
        p.source = value(Builder.Source.class, o, "source");
        // getBoolean and getInt throw JSONException for a missing key, which load turns into
        // FAILED.
        p.temporary = o.getBoolean("temporary");
        p.trackIndex = o.getInt("trackIndex");
        p.trackPosition = o.getInt("trackPosition");
        p.flags = o.getInt("flags");
        JSONArray order = o.getJSONArray("shuffleOrder");
        for (int i = 0; i < order.length(); i++) {
            // The saved shuffle order is restored as is rather than reshuffled, so the play order
            // survives a reload.
            p.shuffleOrder.add(order.getInt(i));
        }
        JSONArray list = o.getJSONArray("items");
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            AudioItem item = new AudioItem(string(j, "uri"), string(j, "title"),
                    string(j, "description"), AudioItem.Type.valueOf(j.getString("type")));
            item.album = string(j, "album");
            item.artist = string(j, "artist");
            item.year = string(j, "year");
            p.items.add(item);
        }
        return p;
    }

    private static Object json(Object value) {
        if (value == null) {
            // JSONObject.put with a null value removes the key, so JSONObject.NULL keeps the key
            // present for string and value to read back.
            return JSONObject.NULL;
        }
        return value instanceof Enum ? ((Enum<?>) value).name() : value;
    }

    private static String string(JSONObject o, String key) throws JSONException {
        // isNull is true for both a missing key and JSON null, so either one reads as null.
        return o.isNull(key) ? null : o.getString(key);
    }

    private static <E extends Enum<E>> E value(Class<E> type, JSONObject o, String key)
            throws JSONException {
        String name = string(o, key);
        // A null name yields null; a name not in the enum throws IllegalArgumentException.
        return name == null ? null : Enum.valueOf(type, name);
    }

    /** Makes a playlist from the resource arrays. */
    public static class Builder {
        public enum Source { RESOURCES }

        public String filename;
        public ListMode playlistMode = ListMode.AUTOMATIC;
        public PlayMode playMode = PlayMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;
        public Source source;
        private List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public void setArrays(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Each call replaces the list rather than appending to it.
            items = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                items.add(item(files, titles, descriptions, types, i));
            }
        }

        public Playlist build() {
            // The filename doubles as the id, so name and folder are derived from it. The list is
            // copied, so a later setArrays does not change a built playlist. The start index is 0,
            // or -1 when the arrays gave no items.
            Playlist p = create(filename, new ArrayList<>(items), 0);
            p.playlistMode = playlistMode;
            p.playMode = playMode;
            p.repeatMode = repeatMode;
            p.className = className;
            p.source = source;
            return p;
        }
    }

    /** Fills a playlist with tracks on the manager's worker thread; the main thread may cancel. */
    public static class Expander {
        public enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile because the worker thread sets RUNNING and DONE while the main thread may set
         * CANCELLED.
         */
        public volatile State state = State.PENDING;
        public Builder.Source source;
        public int trackPosition;
        public int trackIndex;
        public int flags;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();

        public Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public Expander addTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // Only PENDING moves to RUNNING, so a cancel made before this call stays in force.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // The flag is checked before each item, so a cancel from the main thread stops the
            // adding within one item.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(item(files, titles, descriptions, types, i));
            }
            return this;
        }

        /** The playlist, or null when cancelled; trackIndex stays current when it is valid. */
        public Playlist build() {
            // A cancel that arrives after addTracks has finished still discards the result here.
            if (isCancelled()) {
                return null;
            }
            // trackIndex is kept when it is valid for the collected items; otherwise create falls
            // back to 0 or -1.
            Playlist p = create(id, new ArrayList<>(items), trackIndex);
            p.name = name;
            p.source = source;
            p.trackPosition = trackPosition;
            p.flags = flags;
            state = State.DONE;
            return p;
        }
    }

    /** Reads and writes a playlist as one JSON document with its save time. */
    public static class Storage {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** The save time of the loaded file. */
        public long timestamp;
        /**
         * Set by load or by the constructor, and read by write and by Playlist(Storage, Context).
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * A missing file throws FileNotFoundException; content that is no saved playlist sets
         * FAILED.
         */
        public void load(Context context, String name) throws IOException {
            // load moves the state only from PENDING to RUNNING and from RUNNING to DONE, or sets
            // FAILED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput reads from the app's private files directory, so name must be a plain
            // file name without path separators.
            InputStream in = context.openFileInput(name);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    bytes.write(buffer, 0, count);
                }
            } finally {
                // The stream is closed before parsing, and also when a read throws.
                in.close();
            }
            try {
                // The whole file is held in memory and decoded as UTF-8, the same encoding write
                // uses.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                playlist = fromJson(json);
                // This is read after fromJson, so a file without "saved" ends as FAILED.
                timestamp = json.getLong("saved");
                // If the state changed to CANCELLED while reading, it is left as is and not marked
                // DONE.
                if (state == State.RUNNING) {
                    state = State.DONE;
                }
            } catch (JSONException | IllegalArgumentException e) {
                // Covers malformed JSON, missing keys and unknown enum names; IOExceptions from
                // reading propagate instead.
                state = State.FAILED;
            }
        }

        public void write(DataOutputStream out) throws IOException {
            try {
                // The save time is added as "saved" next to the playlist keys; it is the field
                // load reads into timestamp.
                JSONObject json = playlist.toJson().put("saved", System.currentTimeMillis());
                // Flushing and closing out are left to the caller, which owns the stream.
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                // The JSONException is wrapped so callers handle only IOException.
                throw new IOException(e);
            }
        }
    }
}
