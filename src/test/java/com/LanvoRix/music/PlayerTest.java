/*
 * Tests the playlist screen and its AudioService together, driven by Robolectric. setUp logs every
 * data source given to ShadowMediaPlayer and answers each one with a plain AppHost.TRACK_DURATION
 * track. Once a test sets `failing`, the LIVE source is answered with that instead. A local
 * receiver logs STATE_CHANGED states and POSITION_CHANGED seek positions into `events`. Helpers
 * launch the activity, tap rows, click views, advance the main looper and read texts or the
 * highlighted row, and each action is followed by host.run(). Tests then compare service state,
 * playlist index, bar texts, the marked row, `events` and `sources`.
 */
package com.LanvoRix.music;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlayerTest {
    /**
     * Source URLs of the web row and the live row; tests compare them as DataSource values with
     * what the media player was given.
     */
    static final String WEB = "http://localhost:8765/media/tone_c.wav";
    static final String LIVE = "http://localhost:8765/stream";
    /**
     * Prefix of every intent extra key used here: STATE, SEEK_POSITION, TRACK_INDEX, PLAYLIST_ID
     * and PLAYLIST_LOAD_INTENT are appended to it.
     */
    static final String EXTRA = "com.LanvoRix.music.extra.";
    /**
     * Saved playlist file in the app's files directory; autoPlayTrack reads its trackIndex and
     * playForAnotherPlaylistLoadsIt deletes it.
     */
    static final String FILE = "Audio586617_playlist.json";
    AppHost host;
    Audio586617 activity;
    AudioService service;
    final List<String> events = new ArrayList<>();
    /**
     * Every source the player shadow was asked about, in order, so the last entry is the track
     * most recently set.
     */
    final List<DataSource> sources = new ArrayList<>();
    /**
     * Null until a test sets it; from then on the LIVE source gets this info, with any error
     * scheduled on it.
     */
    ShadowMediaPlayer.MediaInfo failing;

    @Before
    public void setUp() {
        host = new AppHost();
        service = host.audioService;
        // Every source gets a TRACK_DURATION track with a preparation delay of 0, except LIVE
        // while `failing` is set.
        ShadowMediaPlayer.setMediaInfoProvider(s -> {
            sources.add(s);
            return s.equals(DataSource.toDataSource(LIVE)) && failing != null ? failing
                    : new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_DURATION, 0);
        });
        IntentFilter filter = new IntentFilter("com.LanvoRix.music.broadcast.STATE_CHANGED");
        filter.addAction("com.LanvoRix.music.broadcast.POSITION_CHANGED");
        // An IntentFilter rejects an intent that carries a category the filter lacks, so the
        // default category is added to let such broadcasts match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                String state = i.getStringExtra(EXTRA + "STATE");
                // A STATE extra is logged as is; without one the broadcast is a position change,
                // logged as "@" plus SEEK_POSITION, or "@0" when that extra is missing.
                events.add(state != null ? state : "@" + i.getIntExtra(EXTRA + "SEEK_POSITION", 0));
            }
        }, filter);
    }

    void launch() {
        launch(new Intent(Intent.ACTION_MAIN));
    }

    void launch(Intent intent) {
        // Blocks on the host's launch and keeps the started activity for the helpers below.
        activity = host.launch(intent).get();
    }

    /**
     * Clicks the row-th attached child of the list, then runs the host so the play request is
     * handled before the test asserts.
     */
    void tap(int row) {
        RecyclerView r = activity.findViewById(R.id.recycler);
        r.getChildAt(row).performClick();
        host.run();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    /**
     * Moves the main looper clock forward by ms, which fires any due delayed work such as a
     * track's end or the time blinking, then runs the host.
     */
    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        host.run();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the single row whose background ColorDrawable has a non-zero color, or -1 if none
     * has one; a second coloured row fails the test at once.
     */
    int marked() {
        RecyclerView r = activity.findViewById(R.id.recycler);
        int found = -1;
        for (int i = 0; i < r.getChildCount(); i++) {
            if (((ColorDrawable) r.getChildAt(i).getBackground()).getColor() != 0) {
                assertEquals(-1, found);
                found = i;
            }
        }
        return found;
    }

    /**
     * Builds a one-track list stored under another filename and hands it to the service, so the
     * service plays a list that differs from the one on screen.
     */
    Playlist other() {
        Playlist.Builder builder = new Playlist.Builder(host.app);
        builder.filename = "Other/other.json";
        builder.setArrays(new String[] {"x.wav"}, new String[] {"X"}, new String[] {""},
                new String[] {"file"});
        Playlist other = builder.build();
        service.setPlaylist(other);
        return other;
    }

    /**
     * Checks that service state, playlist index, bar title and highlighted row all agree on the
     * same track.
     */
    void assertPlaying(int index, String title) {
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(index, service.getPlaylist().getCurrentIndex());
        assertEquals(title, text(R.id.track_title));
        assertEquals(index, marked());
    }

    // A tap plays the row's track and the bar follows.
    @Test
    public void tapPlaysTrack() {
        launch();
        tap(1);
        // A single play sends exactly two states: Preparing, then Playing.
        assertEquals("[Preparing, Playing]", events.toString());
        assertPlaying(1, "Tone B");
        // The bar shows 1:00 and a seek bar maximum of 60000, so TRACK_DURATION is 60000 ms.
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(60000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        tap(2);
        assertPlaying(2, "Web tone");
        // The last source set is the web URL, so row 2 plays from WEB.
        assertEquals(DataSource.toDataSource(WEB), sources.get(sources.size() - 1));
    }

    // Pause blinks the time, play resumes there, the menu's Stop clears the bar.
    @Test
    public void pauseResumeStop() {
        launch();
        tap(0);
        // Five seconds of play give a position to resume from.
        idle(5000);
        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        assertTrue(shown(R.id.play));
        boolean visible = shown(R.id.time_current);
        // The first argument reads the old `visible` before the assignment stores the new one, so
        // each 500 ms step must flip the current time's visibility, three steps in a row.
        for (int i = 0; i < 3; i++) {
            idle(500);
            assertNotEquals(visible, visible = shown(R.id.time_current));
        }
        int sourcesBefore = sources.size();
        click(R.id.play);
        assertPlaying(0, "Tone A");
        // No new source was set on resume, so the paused player continues, and its position of at
        // least 5000 ms confirms that play did not restart the track.
        assertEquals(sourcesBefore, sources.size());
        assertTrue(service.getCurrentPosition() >= 5000);
        assertTrue(shown(R.id.time_current));
        // Stop is reached through the options menu, fed a fake item that carries only the id.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertTrue(shown(R.id.play));
    }

    // With shuffle on, next and prev move through the shuffle order in the service.
    @Test
    public void nextPrevFollowShuffleInService() {
        launch();
        click(R.id.indicator_shuffle);
        tap(0);
        // Sets a known order after tap(0) has made 0 current: next goes from 0 to 3, prev returns
        // to 0, and a second prev wraps to the order's end, 2.
        service.getPlaylist().shuffleOrder = new ArrayList<>(Arrays.asList(0, 3, 1, 2));
        click(R.id.next);
        assertPlaying(3, "Live stream");
        click(R.id.prev);
        assertPlaying(0, "Tone A");
        click(R.id.prev);
        assertPlaying(2, "Web tone");
        // The 8 events are the Preparing and Playing pairs of the four starts: the tap and three
        // button clicks.
        assertEquals(8, events.size());
    }

    // When the service plays another list, next and prev only move the selection.
    @Test
    public void nextPrevMoveSelectionOnlyForAnotherList() {
        launch();
        // The service now holds the one-track list, so the screen's list is not the one playing.
        Playlist other = other();
        click(R.id.next);
        click(R.id.next);
        assertEquals(2, marked());
        click(R.id.prev);
        assertEquals(1, marked());
        // The other list stays at index 0 and no state is broadcast, so the buttons never reached
        // the player.
        assertEquals(0, other.getCurrentIndex());
        assertEquals("[]", events.toString());
    }

    // Dragging the seek bar seeks; POSITION_CHANGED moves the bar and the time.
    @Test
    public void seekBarDragSeeks() {
        launch();
        tap(0);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // Calls the bar's listener directly with fromUser true, as a drag would; 30000 ms is
        // expected to read 0:30.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.run();
        assertEquals("@30000", events.get(events.size() - 1));
        assertEquals(30000, bar.getProgress());
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(service.getCurrentPosition() >= 30000);
    }

    // A track's end follows the repeat mode: OFF stops after the last, ONE repeats, ALL wraps.
    @Test
    public void trackEndFollowsRepeatMode() {
        launch();
        tap(2);
        // 61000 ms passes the end of the 60000 ms track. With repeat OFF, row 2 moves on to row 3,
        // and row 3, the last row, then stops.
        idle(61000);
        assertPlaying(3, "Live stream");
        idle(61000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("No track", text(R.id.track_title));
        // From OFF, one click sets ONE_TRACK, so row 3 replays after it ends; the next click sets
        // ALL_TRACKS, so the following end wraps to row 0.
        click(R.id.indicator_repeat);
        tap(3);
        idle(61000);
        assertPlaying(3, "Live stream");
        click(R.id.indicator_repeat);
        idle(61000);
        assertPlaying(0, "Tone A");
    }

    // A source that fails at setDataSource or while playing reports ERROR on the bar.
    @Test
    public void failingSourceShowsError() throws Exception {
        launch();
        // setDataSource for WEB throws this IOException, so the tap leaves the service Stopped and
        // the title names the track it could not play.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException("gone"));
        tap(2);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Web tone", text(R.id.track_title));
        failing = new ShadowMediaPlayer.MediaInfo(AppHost.TRACK_DURATION, 0);
        // Error what 1, extra -1004 fires 1000 ms into LIVE playback; idle(2000) gets past it, and
        // both codes appear in the title.
        failing.scheduleErrorAtOffset(1000, 1, -1004);
        tap(3);
        idle(2000);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertEquals("Unable to play Live stream (1, -1004)", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    // The launch intent's AutoPlayTrack plays that track once the service is connected; one
    // beyond the list plays nothing and keeps the current row, for Play and in the saved file.
    @Test
    public void autoPlayTrack() throws Exception {
        // Index 42 is past the four rows, so nothing plays, row 0 stays marked and the saved
        // trackIndex stays 0.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 42));
        assertEquals("[]", events.toString());
        assertEquals(0, marked());
        String saved = new String(Files.readAllBytes(activity.getFileStreamPath(FILE).toPath()));
        assertEquals(0, new JSONObject(saved).getInt("trackIndex"));
        click(R.id.play);
        assertPlaying(0, "Tone A");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.run();
        events.clear();
        // With the service stopped, a fresh launch asking for index 2 plays that track.
        launch(new Intent(Intent.ACTION_MAIN).putExtra("AutoPlayTrack", 2));
        assertPlaying(2, "Web tone");
        assertEquals("[Preparing, Playing]", events.toString());
    }

    // PLAY for another playlist has the manager load (or, its file gone, expand) it, then plays.
    @Test
    public void playForAnotherPlaylistLoadsIt() throws Exception {
        launch();
        // The screen list's id is taken before other() replaces the service's list, so the play
        // request names the list the service no longer holds.
        String id = service.getPlaylist().id;
        other();
        playFromPendingIntent(id, 1);
        assertPlaying(1, "Tone B");
        other();
        // With the file gone the load cannot read it, so the manager has to expand the list again
        // before row 2 can play.
        assertTrue(activity.deleteFile(FILE));
        playFromPendingIntent(id, 2);
        assertPlaying(2, "Web tone");
    }

    /**
     * Sends a play request for AudioService as a PendingIntent carrying the track index, the
     * wanted playlist id and a second PendingIntent. That inner one starts the manager loading
     * FILE, which the service uses when it holds a different list; the host is run afterwards so
     * the whole chain completes.
     */
    void playFromPendingIntent(String id, int index) throws Exception {
        Intent load = Audio586617_PlaylistManager.newLoadIntent(activity, FILE);
        Intent play = new Intent(service.getPlayAction(), null, activity, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", index).putExtra(EXTRA + "PLAYLIST_ID", id)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(activity, IdGenerator.next(), load, 0));
        PendingIntent.getService(activity, IdGenerator.next(), play, 0).send();
        host.run();
    }
}
