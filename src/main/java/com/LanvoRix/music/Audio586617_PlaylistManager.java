/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a LocalBroadcastManager broadcast. A LOAD reads a Playlist.Storage
 * from a file and reports it as STALE when it is older than a maximum age. An EXPAND builds a new
 * playlist from the current one plus four string-array resources, and a SAVE writes the current
 * playlist to an app-private file. Each loaded or expanded playlist goes into a static field that
 * later EXPAND and SAVE requests read. Each status change is also committed to shared preferences
 * for the static readStatus helpers, while a CANCEL is acted on at once in onStartCommand rather
 * than waiting in the queue.
 */
package com.LanvoRix.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio586617_PlaylistManager extends IntentService {
    private static final String IPC_PACKAGE = "com.LanvoRix.music";
    private static final String IPC_PLAYLISTMANAGER_PATH = "PlaylistManager";

    /**
     * The action prefix includes the Audio586617 segment; the extra prefix built below does not.
     */
    private static final String ACTION_PLAYLISTMANAGER_PREFIX = IPC_PACKAGE
            + "." + "Audio586617"
            + "." + IPC_PLAYLISTMANAGER_PATH + ".";
    /**
     * Broadcast actions also start with the action prefix, so getActionPrefix matches them as
     * well.
     */
    private static final String ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX =
            ACTION_PLAYLISTMANAGER_PREFIX + "broadcast.";
    private static final String EXTRA_PLAYLISTMANAGER_PREFIX = IPC_PACKAGE
            + "." + IPC_PLAYLISTMANAGER_PATH + ".extra.";
    private static final String ACTION_LOAD = ACTION_PLAYLISTMANAGER_PREFIX
            + "action.LOAD";
    private static final String EXTRA_FILENAME = EXTRA_PLAYLISTMANAGER_PREFIX
            + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PLAYLISTMANAGER_PREFIX
            + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX
            + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX
            + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX
            + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PLAYLISTMANAGER_PREFIX
            + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PLAYLISTMANAGER_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String ACTION_EXPAND = ACTION_PLAYLISTMANAGER_PREFIX
            + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PLAYLISTMANAGER_PREFIX
            + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PLAYLISTMANAGER_PREFIX
            + "action.CANCEL";
    private static final String EXTRA_STATUS = EXTRA_PLAYLISTMANAGER_PREFIX
            + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PLAYLISTMANAGER_PREFIX
            + "PLAYLIST_ID";
    private static final String BROADCAST_PLAYLIST_LOADED =
            ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED =
            ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            ACTION_PLAYLISTMANAGER_BROADCAST_PREFIX + "ERROR";

    private LocalBroadcastManager broadcastManager;

    /**
     * The volatile fields are written on the worker thread and read or cancelled from
     * onStartCommand and onDestroy, which run on the main thread.
     */
    private volatile Playlist.Expander expander;
    private static final String STATUSPREF_PREFIX = IPC_PACKAGE
            + "." + "Audio586617"
            + "." + IPC_PLAYLISTMANAGER_PATH;
    private static final String STATUSPREF_KEY = "STATUS";

    /**
     * Static, so it outlives any one service instance; it is replaced only after a successful load
     * or expand.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistManagerStatus status =
            PlaylistManagerStatus.UNKNOWN;
    private volatile Playlist.Storage playlistStorage;
    /**
     * Set only in onStartCommand and never cleared in this class, so once set it stays true for
     * the rest of this instance's life.
     */
    private volatile boolean cancelled;

    public Audio586617_PlaylistManager() {
        super("Audio586617_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Storage is marked cancelled unless a save is under way, so a write in progress is not
        // flagged; an expander is cancelled only while pending or running.
        if ((status != PlaylistManagerStatus.SAVING) && (playlistStorage != null)
                && ((playlistStorage.state == Playlist.Storage.State.PENDING)
                || (playlistStorage.state == Playlist.Storage.State.RUNNING))) {
            playlistStorage.state = Playlist.Storage.State.CANCELLED;
        }
        if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING)
                || (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        final String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistManagerStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Defaults to one day when the extra is absent; zero or a negative value turns off the
            // age check in loadPlaylist.
            final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                            86400000L); // one day
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancel arriving during the load
                // reports CANCELLED_LOADING even if a playlist was read.
                if ((cancelled) || ((playlistStorage != null) && playlistStorage.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist == null) {
                    // The status sent is whatever loadPlaylist set for the failure, such as
                    // NOT_FOUND, STALE or ERROR_LOADING.
                    final Intent broadcastintent = new Intent();
                    broadcastintent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastintent.putExtra(EXTRA_STATUS, status.name());
                    broadcastintent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastintent);
                } else {
                    if (playlist != null) {
                        final Intent broadcastintent = new Intent();
                        broadcastintent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast, so receivers can
                        // fetch it through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        broadcastintent.putExtra(EXTRA_FILENAME, filename);
                        broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastintent);
                    }
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistManagerStatus.EXPANDING);
            final Playlist basePlaylist = getCurrentPlaylist();
            if (basePlaylist != null) {
                final String basePlaylistId = basePlaylist.id;
                // The ids default to 0; Resources.getStringArray throws NotFoundException for an
                // id that is not a string array, and nothing here catches it, so callers must
                // supply all four.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes the empty-string test, and with the flag set savePlaylist
                // then reports ERROR_SAVING.
                final boolean saveAfterExpanding =
                        ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                } else if (basePlaylist != null) {
                    Resources res = this.getResources();
                    if (res != null) {
                        expander =
                                new Playlist.Expander(basePlaylist.id,
                                        basePlaylist.name);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions =
                                    res.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    res.getStringArray(trackTypesResId);
                            // Copying source, track position, track index and flags from the base
                            // playlist carries its playback state over to the expanded one.
                            expander.source = basePlaylist.source;
                            expander.trackPosition = basePlaylist.trackPosition;
                            expander.trackIndex = basePlaylist.trackIndex;
                            expander.flags = basePlaylist.flags;
                            expanded =
                                    expander.addTracks(files,
                                            titles, descriptions,
                                            trackTypes
                                    ).build();
                        }
                    }
                }

                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else if (expanded == null) {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                } else {
                    setStatus(PlaylistManagerStatus.EXPANDED);
                    // AudioService is told before the current playlist is replaced and the
                    // broadcast goes out.
                    AudioService.onPlaylistExpanded(expanded);
                    if (expanded != null) {
                        final Intent broadcastintent = new Intent();
                        broadcastintent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expanded);
                        broadcastintent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastintent);
                    }
                    // The save runs on the same worker thread after the broadcast, so
                    // PLAYLIST_EXPANDED is always sent before the save's SAVED or ERROR broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expanded, filename);
                    }
                }
            } else {
                setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // A null current playlist or a missing filename makes savePlaylist report
            // ERROR_SAVING.
            savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread, so it reaches a job already running on the worker thread.
        // The CANCEL intent is still queued by super and does nothing once handled, and stopSelf
        // lets onDestroy cancel whatever is still pending.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistStorage != null) {
                playlistStorage.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * commit writes synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistManagerStatus val) {
        status = val;

        final SharedPreferences sp =
                getSharedPreferences(STATUSPREF_PREFIX, MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUSPREF_KEY, val.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set the failure status first; filename and playlist id
     * are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastintent = new Intent();
        broadcastintent.setAction(BROADCAST_ERROR);
        broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastintent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastintent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastintent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastintent);
    }

    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        playlistStorage = new Playlist.Storage();
        if (playlistStorage != null) {
            try {
                // The time is taken before the load, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                playlistStorage.load(this, fileName);
                // A cancelled load returns null without changing status; a failed one ends in
                // ERROR_LOADING.
                if (playlistStorage.state == Playlist.Storage.State.FAILED) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                } else if (!playlistStorage.isCancelled()) {
                    final long age = now - playlistStorage.timestamp;
                    // Example: with maxAge 86400000 (one day), a file stamped two days ago has age
                    // 172800000 and is STALE; a timestamp in the future gives a negative age and
                    // is STALE too.
                    if ((maxAge > 0)
                            && ((age < 0) || (age > maxAge))) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        result = new Playlist(playlistStorage, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        boolean error = false;
        if ((playlist != null) && (fileName != null)
                && !"".equals(fileName)) {
            setStatus(PlaylistManagerStatus.SAVING);

            // A new storage replaces the load's one, so onStartCommand and onDestroy act on this
            // write.
            playlistStorage = new Playlist.Storage(playlist);
            if (playlistStorage != null) {
                DataOutputStream out = null;
                try {
                    playlistStorage.state = Playlist.Storage.State.RUNNING;
                    try {
                        // openFileOutput in MODE_PRIVATE replaces any existing file of that name
                        // in the app's private directory.
                        out =
                                new DataOutputStream(
                                        new BufferedOutputStream(
                                                openFileOutput(fileName, MODE_PRIVATE)));
                        playlistStorage.write(out);
                        playlistStorage.state = Playlist.Storage.State.DONE;
                    } catch (IOException e) {
                        playlistStorage.state = Playlist.Storage.State.FAILED;
                        throw e;
                    } finally {
                        // Flushes before closing; the inner finally closes even if the flush
                        // throws, and an exception from either reaches the outer catch and marks
                        // an error even though state may already be DONE.
                        if (out != null) {
                            try {
                                out.flush();
                            } finally {
                                out.close();
                            }
                        }
                    }

                    // SAVED is reported only after the stream has been flushed and closed without
                    // an exception.
                    setStatus(PlaylistManagerStatus.SAVED);
                    final Intent broadcastintent = new Intent();
                    broadcastintent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastintent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastintent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastintent);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = true;
                }
            }
        } else {
            // Reached for a null playlist or a null or empty filename; no file is opened.
            error = true;
        }
        if (error) {
            setStatus(PlaylistManagerStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * Returns UNKNOWN when no status was ever stored; otherwise valueOf maps the stored name back
     * and throws IllegalArgumentException for a name that is not a constant of the enum.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus result =
                PlaylistManagerStatus.UNKNOWN;
        SharedPreferences sp =
                context.getSharedPreferences(STATUSPREF_PREFIX, MODE_PRIVATE);
        if ((sp != null) && sp.contains(STATUSPREF_KEY)) {
            result = PlaylistManagerStatus.valueOf(sp.getString(STATUSPREF_KEY, PlaylistManagerStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (Audio586617_PlaylistManager.readStatus(context) ==
                PlaylistManagerStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status =
                Audio586617_PlaylistManager.readStatus(context);
        return ((status == PlaylistManagerStatus.LOADING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus status =
                Audio586617_PlaylistManager.readStatus(context);
        return ((status == PlaylistManagerStatus.SAVING)
                || (status == PlaylistManagerStatus.EXPANDING));
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads however old it is.
     */
    static Intent newLoadIntent(Context context, String filename) {
        final Intent intent =
                new Intent(ACTION_LOAD, null,
                        context, Audio586617_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Exposes the prefix shared by all four request actions and the broadcast actions, letting
     * other classes match them.
     */
    public static String getActionPrefix() {
        return ACTION_PLAYLISTMANAGER_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio586617_PlaylistManager.currentPlaylist = playlist;
    }
}
