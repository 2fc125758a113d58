/*
 * Driven by start commands (play, pause, stop, next, previous) and by bound callers that query
 * position, duration and modes. A play for a playlist that is not loaded is parked in
 * pendingPlaylistId and pendingIndex and finished by deliver when the playlist manager reports
 * that playlist, on the main thread. Every track start builds a fresh MediaPlayer, picks its
 * source and prepares it asynchronously; onPrepared, onCompletion and onError then move the state,
 * and each state change is mirrored into the playlist and broadcast with the player type.
 */
package com.LanvoRix.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer and reports through local broadcasts. Assets
 * come from the playlist folder, downloaded copies from AudioCacheService, anything else is a
 * path or URL.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Playing and Paused mean a prepared player exists; Preparing means prepareAsync has not yet
     * called back.
     */
    public enum State { Stopped, Preparing, Playing, Paused }

    private static final String ACTION = "com.LanvoRix.music.audio.action.";
    private static final String BROADCAST = "com.LanvoRix.music.broadcast.";
    private static final String EXTRA = "com.LanvoRix.music.extra.";

    /** The live service, for the playlist manager's static calls. */
    private static AudioService instance;

    /**
     * Seek target in milliseconds, used by onPrepared only while resumeFlag is set.
     */
    public int startPosition;
    private boolean resumeFlag;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /** The track the player holds. */
    private AudioItem loadedItem;
    /**
     * True only while the player reads a web uri directly; cleared by release.
     */
    private boolean streaming;
    /**
     * Echoed in every state broadcast; a PLAY without the extra keeps the last value.
     */
    private int playerType;
    /**
     * Non-null while a play waits for this playlist to load; pendingIndex is the track that play
     * will start.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    /**
     * Null until the binding completes and after it drops; start then plays from the uri instead
     * of a downloaded copy.
     */
    private AudioCacheService cacheService;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Expects AudioCacheService's binder to be a ServiceBinder whose serviceRef yields the
            // service itself.
            cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    static void onPlaylistLoaded(Playlist p) {
        deliver(p);
    }

    static void onPlaylistExpanded(Playlist p) {
        deliver(p);
    }

    /** Called on the manager's worker thread; a play waiting for this playlist runs on main. */
    private static void deliver(final Playlist p) {
        // Posted to the main looper so setPlaylist and play run on the same thread as
        // onStartCommand and the player callbacks.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                // Only the playlist requested last is played; one arriving for an older request,
                // or after the service is gone, is ignored.
                if (service != null && service.pendingPlaylistId != null
                        && service.pendingPlaylistId.equals(p.id)) {
                    service.pendingPlaylistId = null;
                    service.setPlaylist(p);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before binding so deliver can reach this service as soon as a playlist arrives.
        instance = this;
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Releases the player, then unbinds, and clears instance last so a later deliver finds no
        // service.
        release();
        unbindService(cacheConnection);
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A restart with a null intent, or an intent with no action, which becomes the string
        // null, falls to the default branch and does nothing.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        switch (action) {
            case ACTION + "PLAY":
                playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
                // -1 means the playlist's current index, as play resolves it.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
                String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
                // A new playlist id defers the play; an absent id or the loaded playlist's id
                // plays at once.
                if (id != null && (playlist == null || !id.equals(playlist.id))) {
                    requestPlaylist(id, index,
                            (PendingIntent) intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT"));
                } else {
                    play(index);
                }
                break;
            case ACTION + "PAUSE":
                // Pausing anything but a playing track is ignored, so a Preparing track keeps
                // preparing.
                if (state == State.Playing) {
                    player.pause();
                    setState(State.Paused);
                }
                break;
            case ACTION + "STOP":
                stop();
                break;
            case ACTION + "NEXT":
                // The playlist decides whether a next track exists and moves its index; start then
                // loads whatever is current.
                if (playlist != null && playlist.next(Playlist.Action.MANUAL)) {
                    start();
                }
                break;
            case ACTION + "PREVIOUS":
                if (playlist != null && playlist.previous()) {
                    start();
                }
                break;
            default:
                break;
        }
        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /** Keeps the index and has the manager load the playlist; deliver plays it. */
    private void requestPlaylist(String id, int index, PendingIntent loadIntent) {
        pendingPlaylistId = id;
        pendingIndex = index;
        // Without a load intent the play stays pending, and a later report of the same id through
        // onPlaylistLoaded still starts it.
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Cleared so a playlist that loads later does not start playing after the error.
                pendingPlaylistId = null;
                fail(getString(R.string.error_unable_to_load_playlist));
            }
        }
    }

    /** Plays the index (-1: the current one); a paused track resumes. */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        // Example: with current index 3, play(-1) replays track 3 and play(5) moves to track 5 if
        // it exists; an index with no item changes nothing.
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes the existing player only when the paused track is the one asked for; any other
        // case rebuilds the player from the beginning.
        if (state == State.Paused && AudioItem.isSameItem(item, loadedItem)) {
            player.start();
            setState(State.Playing);
        } else {
            start();
        }
    }

    /** Loads the playlist's current track into a new player and prepares it. */
    private void start() {
        AudioItem item = playlist.getCurrentItem();
        // The old player is released first, which also clears loadedItem and streaming before the
        // new values are set.
        release();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        loadedItem = item;
        try {
            // Source order: bundled asset, then a downloaded copy if the cache service is bound
            // and has one, then the uri itself.
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cacheService != null && cacheService.isDownloaded(item.uri)) {
                player.setDataSource(cacheService.getPath(item.uri));
            } else {
                player.setDataSource(item.uri);
                // Only this branch sets streaming, so assets and downloaded copies always report
                // false.
                streaming = item.hasWebUri();
            }
        } catch (IOException e) {
            // fail stops, which releases the new player, so no half-configured player is left
            // behind.
            fail(getString(R.string.error_unable_to_play, item.title));
            return;
        }
        // Broadcast order is track changed, then Preparing, then the title, so listeners see the
        // new track before its state.
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
        setState(State.Preparing);
        sendNowPlayingText(getNowPlayingText());
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Used once: cleared here so later tracks start from the beginning.
        if (resumeFlag) {
            resumeFlag = false;
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Passes COMPLETED rather than MANUAL, so the playlist can treat an automatic advance
        // differently; when it gives no next track the service stops.
        if (playlist != null && playlist.next(Playlist.Action.COMPLETED)) {
            start();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_unable_to_play_code, getNowPlayingText(), what, extra));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion
        // and advance the playlist.
        return true;
    }

    /** Stops, then reports, so the message stays on the screen after the stop broadcasts. */
    private void fail(String message) {
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void stop() {
        release();
        setState(State.Stopped);
        sendNowPlayingText("");
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared with the player, so getNowPlayingText is empty after a stop.
        loadedItem = null;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        // Mirrored so code holding only the playlist sees the player state.
        if (playlist != null) {
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void sendNowPlayingText(String text) {
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED")
                .putExtra(EXTRA + "NOW_PLAYING_TEXT", text));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A prepared track is in the player. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    /** Plays a web URL rather than a downloaded copy. */
    public boolean isStreaming() {
        return streaming;
    }

    public int getDuration() {
        // -1 while Stopped or Preparing, when the player has no usable duration.
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public void seekTo(int position) {
        // Ignored unless a track is loaded; listeners hear the requested position, not one the
        // player reports back.
        if (isTrackLoaded()) {
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return loadedItem == null || loadedItem.title == null ? "" : loadedItem.title;
    }

    public AudioItem getCurrentItem() {
        return playlist == null ? null : playlist.getCurrentItem();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes on the current state at once.
            playlist.playerState = state;
        }
    }

    /** When set, the next track that starts seeks to startPosition once prepared. */
    public void setResumeFlag(boolean resume) {
        resumeFlag = resume;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist == null ? Playlist.RepeatMode.OFF : playlist.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return playlist == null ? Playlist.PlayMode.SEQUENTIAL : playlist.playMode;
    }

    /**
     * The action strings onStartCommand matches, for callers building intents to this service.
     */
    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
