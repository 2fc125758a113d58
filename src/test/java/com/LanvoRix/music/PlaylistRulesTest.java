/*
 * Checks Playlist's rules without the player: which lists match, which indexes are valid, and
 * where next and previous land under each repeat mode, both in order and in shuffle order. It also
 * checks that Storage writes and reads back every public field, and that the manager's CANCEL ends
 * a pending load and a pending expand. Most cases use a three-item list built by playlist(), and
 * step() turns one move into a single index. Only the cancel test launches the screen, so it can
 * check that the refresh progress goes away.
 */
package com.LanvoRix.music;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.LanvoRix.music.Playlist.Action.COMPLETED;
import static com.LanvoRix.music.Playlist.Action.MANUAL;
import static com.LanvoRix.music.Playlist.RepeatMode.ALL_TRACKS;
import static com.LanvoRix.music.Playlist.RepeatMode.OFF;
import static com.LanvoRix.music.Playlist.RepeatMode.ONE_TRACK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    final Context context = RuntimeEnvironment.getApplication();

    /**
     * Two files, then a live stream at index 2; lists built here differ only in filename, so
     * matches() is seen to follow the filename.
     */
    Playlist playlist(String filename) {
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.filename = filename;
        builder.setArrays(new String[] {"a.wav", "b.wav", "http://h/c.wav"},
                new String[] {"A", "B", "C"}, new String[] {"da", "db", "dc"},
                new String[] {"file", "file", "live_stream"});
        return builder.build();
    }

    /**
     * Sets the start index and repeat mode, makes one move for the given action, and returns the
     * new index or -1 when next() refuses to move.
     */
    static int step(Playlist p, int from, Playlist.RepeatMode mode, Playlist.Action action) {
        p.setCurrentIndex(from);
        p.repeatMode = mode;
        return p.next(action) ? p.getCurrentIndex() : -1;
    }

    // A cancelled expand also hides the screen's refresh progress.
    @Test
    public void cancelEndsALoadOrAnExpand() {
        AppHost host = new AppHost();
        Audio586617 activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        MenuItem refresh =
                ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // Selecting refresh expands its action view and starts an expand request for the manager.
        activity.onOptionsItemSelected(refresh);
        assertTrue(refresh.isActionViewExpanded());
        Intent expand;
        // Skips other services the launch started until the refresh's EXPAND request; this needs
        // such a request to have been started.
        do {
            expand = shadowOf(host.app).getNextStartedService();
        } while (!expand.getAction().endsWith("action.EXPAND"));
        Audio586617_PlaylistManager manager =
                Robolectric.buildIntentService(Audio586617_PlaylistManager.class).create().get();
        String prefix = Audio586617_PlaylistManager.getActionPrefix();
        // One CANCEL, given before either request is handled, ends both the load and the expand
        // handled after it.
        manager.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
        manager.onHandleIntent(Audio586617_PlaylistManager.newLoadIntent(context, "p.json"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING,
                Audio586617_PlaylistManager.readStatus(manager));
        manager.onHandleIntent(expand);
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING,
                Audio586617_PlaylistManager.readStatus(manager));
        // The refresh view collapses only once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void indexRulesMatchesAndKeys() {
        Playlist p = playlist("Audio586617/p");
        assertTrue(p.matches(playlist("Audio586617/p")));
        assertFalse(p.matches(playlist("Audio586617/q")));
        assertFalse(p.matches(null));
        assertTrue(p.isValidIndex(2));
        assertFalse(p.isValidIndex(3) || p.isValidIndex(-1));
        // A MANUAL next from the last track wraps to 0 even with repeat OFF or ONE_TRACK; only
        // COMPLETED follows the repeat mode.
        assertEquals(0, step(p, 2, OFF, MANUAL));
        assertEquals(0, step(p, 2, ONE_TRACK, MANUAL));
        assertEquals(1, step(p, 0, OFF, COMPLETED));
        // COMPLETED at the last track with repeat OFF makes next() return false.
        assertEquals(-1, step(p, 2, OFF, COMPLETED));
        assertEquals(2, step(p, 2, ONE_TRACK, COMPLETED));
        assertEquals(0, step(p, 2, ALL_TRACKS, COMPLETED));
        // The last step left index 0, so previous wraps to the last track, 2.
        assertTrue(p.previous());
        assertEquals(2, p.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsItsOrder() {
        Playlist p = playlist("Audio586617/p");
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.shuffle();
        // A sorted copy, so the shuffled list itself is left as it is; it must be a permutation of
        // 0..2.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        Collections.sort(order);
        assertEquals(Arrays.asList(0, 1, 2), order);
        // From here `order` is the playlist's own list, not a copy.
        order = p.shuffleOrder;
        // Java evaluates arguments left to right, so each expected index is read before step()
        // moves the playlist.
        assertEquals((int) order.get(1), step(p, order.get(0), OFF, MANUAL));
        assertEquals(-1, step(p, order.get(2), OFF, COMPLETED));
        assertEquals((int) order.get(0), step(p, order.get(2), ALL_TRACKS, COMPLETED));
        assertTrue(p.previous());
        assertEquals((int) order.get(2), p.getCurrentIndex());
    }

    @Test
    public void storageRoundTripKeepsEveryField() throws Exception {
        Playlist p = playlist("Audio586617/p");
        // Item 2 gets album, artist and year too, so the round trip covers item fields as well as
        // list fields.
        AudioItem item = p.getItem(2);
        item.album = "Album";
        item.artist = "Artist";
        item.year = "1999";
        p.className = "Screen";
        p.playMode = Playlist.PlayMode.SHUFFLE;
        p.repeatMode = ALL_TRACKS;
        p.source = Playlist.Builder.Source.RESOURCES;
        p.temporary = true;
        p.trackIndex = 2;
        p.trackPosition = 1234;
        p.flags = 5;
        // The stored timestamp must fall between this time and the end of the load.
        long before = System.currentTimeMillis();
        try (DataOutputStream out = new DataOutputStream(context.openFileOutput("p.json", 0))) {
            new Playlist.Storage(p).write(out);
        }
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, "p.json");
        assertTrue(storage.timestamp >= before && storage.timestamp <= System.currentTimeMillis());
        Playlist loaded = new Playlist(storage, context);
        // Compares every public instance field of Playlist by equals, named in the failure
        // message, so a new public field is checked without changing the test.
        for (Field field : Playlist.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) {
                assertEquals(field.getName(), field.get(p), field.get(loaded));
            }
        }
    }
}
