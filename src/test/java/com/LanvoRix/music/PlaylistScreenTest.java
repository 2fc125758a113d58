/*
 * Tests the playlist screen as a user sees it: rows, player bar, menus, context menu, toasts,
 * sharing and a track info dialog that outlives recreation. A listener on the manager's
 * SharedPreferences file records each status string as it is written. Tests can therefore check
 * the order of loading, expanding and saving, for example LOADING, NOT_FOUND, EXPANDING, EXPANDED,
 * SAVING, SAVED on a first launch. setUp registers that listener and then launches the screen.
 * close() takes the activity down and clears the statuses, so a following launch() records only
 * its own.
 */
package com.LanvoRix.music;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PlaylistScreenTest {
    AppHost host;
    ActivityController<Audio586617> controller;
    Audio586617 activity;
    final List<String> statuses = new ArrayList<>();
    /**
     * Records the new value of whatever key changed, or null if it was removed.
     */
    final SharedPreferences.OnSharedPreferenceChangeListener onStatus =
            (sp, key) -> statuses.add(sp.getString(key, null));

    @Before
    public void setUp() {
        host = new AppHost();
        // Registered before the first launch so that launch's statuses are recorded too.
        host.app.getSharedPreferences("com.LanvoRix.music.Audio586617.PlaylistManager", 0)
                .registerOnSharedPreferenceChangeListener(onStatus);
        launch();
    }

    void launch() {
        controller = host.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    void close() {
        // Pauses, stops and destroys in the order Android would, then runs the host so saving
        // finishes before the statuses are cleared.
        controller.pause().stop().destroy();
        host.run();
        statuses.clear();
    }

    View row(int i) {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(i);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the bar as "title current / total", for example "No track 0:00 / 0:00".
     */
    String bar() {
        View v = activity.findViewById(R.id.music_controls);
        return text(v, R.id.track_title) + " " + text(v, R.id.time_current) + " / "
                + text(v, R.id.time_total);
    }

    Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    void select(int id) {
        activity.onOptionsItemSelected(menu().findItem(id));
        host.run();
    }

    /**
     * Builds the row's context menu and selects the first item in the given group; group 4 shares
     * the row and group 6 opens the track info dialog. Fails if no item has that group.
     */
    void contextItem(int row, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) {
                activity.onContextItemSelected(menu.getItem(i));
                host.run();
                return;
            }
        }
        throw new AssertionError("no group " + group);
    }

    static final String WEB = "http://localhost:8765/media/tone_c.wav";
    /**
     * Dialog id used with showDialog and getDialogById for track info.
     */
    static final int DIALOG_TRACK_INFO = 2;

    String sharedText() {
        // Takes the next started activity, so each call consumes one share; it must be an
        // ACTION_SEND.
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        return sent.getStringExtra(Intent.EXTRA_TEXT);
    }

    List<String> rows() {
        List<String> rows = new ArrayList<>();
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            // Only attached children are read, each as "title: description".
            rows.add(text(row(i), R.id.row_title) + ": " + text(row(i), R.id.row_description));
        }
        return rows;
    }

    @Test
    public void launchShowsTitleRowsAndEmptyPlayerBar() {
        assertEquals(activity.getString(R.string.Audio586617_activity_title),
                ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertEquals(Arrays.asList("Tone A: A 440 Hz tone", "Tone B: A 550 Hz tone",
                "Web tone: A tone from the web", "Live stream: The radio stream"), rows());
        int current = activity.getResources().getColor(R.color.current_row);
        // Only row 0, the current track, has the current_row color.
        assertEquals(current, ((ColorDrawable) row(0).getBackground()).getColor());
        assertNotEquals(current, ((ColorDrawable) row(1).getBackground()).getColor());
        assertEquals("No track 0:00 / 0:00", bar());
    }

    @Test
    public void playlistIsExpandedAndSavedThenLoadedFreshAndExpandedWhenStaleOrUnreadable()
            throws Exception {
        assertEquals(Arrays.asList("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING",
                "SAVED"), statuses);
        List<String> expanded = rows();
        File file = activity.getFileStreamPath("Audio586617_playlist.json");
        close();
        launch();
        // The file saved by the first launch is read back as FRESH, without an expand, and saved
        // again.
        assertEquals(Arrays.asList("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(expanded, rows());
        JSONObject stale = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"))
                .put("saved", System.currentTimeMillis() - 2 * 86400000L);
        String[] contents = {stale.toString(), "{not json"};
        for (int i = 0; i < 2; i++) {
            close();
            Files.write(file.toPath(), contents[i].getBytes("UTF-8"));
            launch();
            // Index 0 is always LOADING, so index 1 holds the load's verdict; both the stale and
            // the unreadable file end with a new expand and save.
            assertEquals(i == 0 ? "STALE" : "ERROR_LOADING", statuses.get(1));
            assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"),
                    statuses.subList(statuses.size() - 4, statuses.size()));
            assertEquals(expanded, rows());
        }
    }

    @Test
    public void refreshExpandsAgainWhileShowingProgress() {
        MenuItem refresh = menu().findItem(R.id.refresh);
        statuses.clear();
        activity.onOptionsItemSelected(refresh);
        // The progress view shows until the host runs the expand, then collapses.
        assertTrue(refresh.isActionViewExpanded());
        host.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertEquals(4, rows().size());
    }

    @Test
    public void shuffleAndRepeatSwitchModesKeptByTheServiceAndANewStart() {
        ImageView repeat = (ImageView) activity.findViewById(R.id.indicator_repeat);
        ColorFilter off = repeat.getColorFilter();
        String[] toasts = {"Repeating current song", "Repeating all songs", "Repeat is off"};
        int[] items = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            host.run();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Each click moves one step through the RepeatMode values: ONE_TRACK, ALL_TRACKS, then
            // OFF again. The toast and the checked menu item follow the mode.
            assertEquals(Playlist.RepeatMode.values()[(i + 1) % 3],
                    host.audioService.getRepeatMode());
            activity.onPrepareOptionsMenu(menu());
            assertTrue(menu().findItem(items[i]).isChecked());
            // Only OFF restores the original color filter.
            assertEquals(i == 2, off.equals(repeat.getColorFilter()));
        }
        // Back at OFF the icon is the plain repeat drawable.
        assertEquals(R.drawable.ic_repeat_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
        ColorFilter sequential = shuffle.getColorFilter();
        // The toast and the mode are checked without running the host.
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertNotEquals(sequential, shuffle.getColorFilter());
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        // Choosing repeat single from the menu switches the icon to the repeat-one drawable.
        select(R.id.repeat_mode_single);
        assertEquals(R.drawable.ic_repeat_one_black_24dp,
                shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // A new start reads both modes back from the service, which kept them.
        close();
        launch();
        activity.onPrepareOptionsMenu(menu());
        assertTrue(menu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu().findItem(R.id.shuffle_mode_on).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.PlayMode.SHUFFLE, host.audioService.getPlayMode());
        select(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlayMode.SEQUENTIAL, host.audioService.getPlayMode());
    }

    @Test
    public void optionsShareGoToCurrentTrackAndStop() {
        select(R.id.share);
        // With nothing playing, sharing names the highlighted row 0.
        assertEquals("Listening to Tone A", sharedText());
        select(R.id.goto_current_track);
        // With nothing playing there is no current track to go to, so only a toast appears.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        row(2).performClick();
        host.run();
        assertEquals("Web tone 0:00 / 1:00", bar());
        select(R.id.share);
        // Once the web track is current, the share text adds its URL.
        assertEquals("Listening to Web tone " + WEB, sharedText());
        select(R.id.stop);
        assertTrue(host.audioService.isStopped());
        assertTrue(bar().startsWith("No track 0:00"));
    }

    @Test
    public void contextShareSendsTheRow() {
        contextItem(1, 4);
        assertEquals("Listening to Tone B", sharedText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void recreateKeepsStatusTextAndTrackInfoDialog() {
        // The web row fails to play, so the bar keeps showing the error through the recreation.
        ShadowMediaPlayer.addException(DataSource.toDataSource(WEB), new IOException());
        row(2).performClick();
        host.run();
        // 200 repeats of "long text ", 2000 characters, so the dialog's text is long enough to
        // scroll to 120.
        String description = new String(new char[200]).replace("\0", "long text ");
        Audio586617_PlaylistManager.getCurrentPlaylist().getItem(0).description = description;
        contextItem(0, 6);
        Dialog old = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
        old.findViewById(R.id.scrollview).scrollTo(0, 120);
        controller.recreate();
        // As Android does: the old activity's dialogs go, the new one shows what it says was open.
        old.dismiss();
        activity = controller.get();
        // showingTrackInfo is what the new activity reports was open before recreation.
        if (activity.showingTrackInfo) {
            activity.showDialog(DIALOG_TRACK_INFO);
        }
        host.run();
        assertEquals("Unable to play Web tone 0:00 / 0:00", bar());
        Dialog dialog = shadowOf(activity).getDialogById(DIALOG_TRACK_INFO);
        assertTrue(dialog.isShowing());
        View info = dialog.findViewById(R.id.scrollview);
        assertEquals("Tone A", text(info, R.id.title_text));
        assertEquals(description, text(info, R.id.description_text));
        // The dialog comes back on the same track and text, and scrolled to where it was left.
        assertEquals(120, info.getScrollY());
    }
}
