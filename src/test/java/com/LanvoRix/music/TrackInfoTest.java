/*
 * Robolectric tests of the Track info dialog for the asset row 0, the web file row 2 and the live
 * stream row 3, plus the static helpers select and serve that RingtoneTest imports. setUp launches
 * the activity through AppHost and keeps the controller so a test can recreate it. A test points a
 * row at a MediaServer or registers metadata with ShadowMediaMetadataRetriever, then picks Track
 * info from the row's context menu. info then runs pending work and flattens the showing dialog
 * into one string, compared whole.
 */
package com.LanvoRix.music;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class TrackInfoTest {
    /**
     * Relative to the folder the tests run in; MediaServer serves it, and RingtoneTest compares
     * the web file against it.
     */
    static final File MEDIA = new File("stubs/media");
    /**
     * Id given to showDialog when the rotation test reshows the wait.
     */
    static final int DIALOG_WAIT_TRACK_INFO = 3;
    AppHost host;
    /**
     * Kept so the rotation test can recreate the activity.
     */
    ActivityController<Audio586617> controller;
    Audio586617 activity;
    MediaServer server;

    @Before
    public void setUp() {
        host = new AppHost();
        controller = host.launch(new Intent(Intent.ACTION_MAIN));
        activity = controller.get();
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** Long-presses a row and picks the context menu item with this label, if offered. */
    static List<String> select(Audio586617 activity, int row, String label) {
        ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
        // The long press opens the context menu, which Robolectric shows as a platform AlertDialog
        // whose list holds the item labels.
        ListView list = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            labels.add(list.getItemAtPosition(i).toString());
            // The loop goes on after a click, so every label is returned; a label that matches
            // nothing, such as "", only lists the menu.
            if (labels.get(i).equals(label)) {
                shadowOf(list).performItemClick(i);
            }
        }
        return labels;
    }

    /** Points the row at the server and returns its port. */
    static int serve(Audio586617 activity, int row, MediaServer server, String path) {
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(row).uri = "http://localhost:" + server.getPort() + path;
        // Returned so a test that stops the server can start a new one on the same port and the
        // row's address still works.
        return server.getPort();
    }

    /**
     * Port 0 asks for any free port; the field is set so tearDown stops this server.
     */
    MediaServer start(int port) throws Exception {
        server = new MediaServer(port, MEDIA);
        server.start();
        return server;
    }

    /** The info dialog's title, then each field's text, "" where heading, line and text are gone. */
    String info() {
        // Pending work runs first so a finished fetch has replaced the wait with the info dialog.
        host.run();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        StringBuilder text = new StringBuilder(
                ((TextView) dialog.findViewById(R.id.title_text)).getText());
        for (String field : new String[] {"artist", "album", "year", "shoutcast", "description"}) {
            int shown = dialog.findViewById(id(field + "_text")).getVisibility();
            // Heading and line must share the text's visibility, so a field is either fully shown
            // or fully gone.
            assertEquals(shown, dialog.findViewById(id(field + "_heading")).getVisibility());
            assertEquals(shown, dialog.findViewById(id(field + "_line")).getVisibility());
            // A hidden field adds an empty slot, so a title with only a description gives Live
            // stream|||||The radio stream: title, four empty fields, description.
            text.append('|').append(shown == View.VISIBLE
                    ? ((TextView) dialog.findViewById(id(field + "_text"))).getText() : "");
        }
        return text.toString();
    }

    int id(String name) {
        // getIdentifier gives 0 for a name with no such id.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    // A live stream shows the server's listener figures and song title.
    @Test
    public void liveStreamShowsServerFigures() throws Exception {
        serve(activity, 3, start(0), "/stream");
        try (InputStream listener = new URL(
                "http://localhost:" + server.getPort() + "/stream").openStream()) {
            // Reading one byte ensures the server has counted this listener before the dialog asks
            // for its figures, giving Listeners: 1 and a peak of 1.
            listener.read();
            select(activity, 3, "Track info");
            // The shoutcast field gathers the 7.html figures; 32 is the server's default slot
            // count.
            assertEquals("Live stream\n\ntone_c.wav||||Stream is online\nListeners: 1 of 32\n"
                    + "Peak listeners: 1\nMaximum listeners: 32\nBitrate: 128 kbps|The radio stream",
                    info());
        }
    }

    // Robolectric prepares a managed dialog only once, so the second look checks the task queue.
    @Test
    public void streamServerDownShowsTitleAndIsNotAskedAgain() throws Exception {
        int port = serve(activity, 3, start(0), "/stream");
        // With the server gone the fetch yields no figures, so only title and description show.
        server.stop();
        select(activity, 3, "Track info");
        assertEquals("Live stream|||||The radio stream", info());
        // Restarted on the same port; the second look must start no task, so it keeps the
        // figure-less info even though figures are now available.
        start(port);
        select(activity, 3, "Track info");
        assertTrue(host.tasks.isEmpty());
        assertEquals("Live stream|||||The radio stream", info());
    }

    // Robolectric keys an asset's descriptor by its offset in the apk once the transform says so.
    @Test
    public void assetShowsItsTagsAndHidesEmptyOnes() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor fd = activity.getAssets().openFd("Audio586617/tone_a.wav");
        // Builds the DataSource from the asset's descriptor and start offset, which the transform
        // turns into asset@offset, so the tags below are keyed like the asset the row opens.
        DataSource tone = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), 0);
        fd.close();
        addMetadata(tone, METADATA_KEY_TITLE, "Song A");
        addMetadata(tone, METADATA_KEY_ARTIST, "Artist A");
        addMetadata(tone, METADATA_KEY_ALBUM, "Album A");
        select(activity, 0, "Track info");
        // There are no year or SHOUTcast tags, so those two fields are hidden.
        assertEquals("Song A|Artist A|Album A|||A 440 Hz tone", info());
    }

    @Test
    public void cancellingTheWaitCancelsTheFetch() throws Exception {
        // Keyed by row 2's address on port 8765 with no server running, so the title can come only
        // from the shadow retriever.
        addMetadata("http://localhost:8765/media/tone_c.wav", METADATA_KEY_TITLE, "Web song");
        select(activity, 2, "Track info");
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        // Cancelling the wait must drop the fetch: after pending work no info dialog, one with
        // title_text, is shown.
        wait.cancel();
        host.run();
        assertFalse(wait.isShowing());
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
        // A new selection starts a fresh fetch, which completes.
        select(activity, 2, "Track info");
        assertEquals("Web song|||||A tone from the web", info());
    }

    // A rotation during the wait reloads the playlist; the restored wait, shown as Android shows
    // it, still ends in the track's info.
    @Test
    public void rotationWhileFetchingAnAssetShowsItsInfo() {
        select(activity, 0, "Track info");
        activity = controller.recreate().get();
        // The wait is reshown only if the recreated activity still has a track pending.
        if (activity.pendingTrack != null) {
            activity.showDialog(DIALOG_WAIT_TRACK_INFO);
        }
        assertEquals("Tone A|||||A 440 Hz tone", info());
    }
}
