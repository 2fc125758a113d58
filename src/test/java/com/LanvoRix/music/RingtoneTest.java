/*
 * Robolectric tests for the context-menu actions that make a playlist row the ringtone,
 * notification or alarm sound. setUp mounts external storage, exposes MediaStore, grants storage
 * writing and launches the activity through AppHost. It also records the action of every
 * RINGTONE_SET or ERROR local broadcast in results. Each test picks a menu item with
 * TrackInfoTest.select, answers any dialog or permission screen, and calls host.run before it
 * checks anything. A success is then verified by assertSet from the copied file, its MediaStore
 * row, the system default URI and the last broadcast.
 */
package com.LanvoRix.music;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static com.LanvoRix.music.TrackInfoTest.MEDIA;
import static com.LanvoRix.music.TrackInfoTest.select;
import static com.LanvoRix.music.TrackInfoTest.serve;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class RingtoneTest {
    /**
     * Granted in setUp and withdrawn only by the storage permission test, so the other tests never
     * reach a permission request.
     */
    static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Relative to the folder the tests run in; it is the file behind row 0, so assertSet can
     * compare its bytes with the copy the app writes.
     */
    static final File TONE_A = new File("src/main/assets/Audio586617/tone_a.wav");
    /**
     * Actions in arrival order; tests look only at whether it is empty or at its last entry.
     */
    final List<String> results = new ArrayList<>();
    AppHost host;
    Audio586617 activity;
    /**
     * Set only by the web file test; tearDown stops it so a failing assertion does not leave the
     * port bound.
     */
    MediaServer server;

    @Before
    public void setUp() {
        // With any other state the app refuses and shows a toast, as refusalsShowTheirToasts
        // checks with MEDIA_REMOVED.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // MediaStore as a legacy app (targetSdk 27) sees it: rows recorded, _data allowed.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        host = new AppHost();
        shadowOf(host.app).grantPermissions(STORAGE);
        activity = host.launch(new Intent(Intent.ACTION_MAIN)).get();
        // IntentFilter matching needs every category of a broadcast to be in the filter, so
        // DEFAULT is added to let broadcasts carrying it through; broadcasts with no category
        // match either way.
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered on the local manager, so only broadcasts sent inside this process through
        // LocalBroadcastManager reach results.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /** The sound of this type is now a copy of the source in its public folder. */
    void assertSet(int type, File source) throws Exception {
        // Runs pending work first, so the copy, the insert and the broadcast have happened before
        // they are checked.
        host.run();
        // RINGTONE maps to 0, NOTIFICATION to 1 and any other type, here ALARM, to 2; kind indexes
        // both the folder array and the flag array below.
        int kind = type == TYPE_RINGTONE ? 0 : type == TYPE_NOTIFICATION ? 1 : 2;
        File file = new File(Environment.getExternalStoragePublicDirectory(new String[] {
                Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS}[kind]), source.getName());
        // A byte-for-byte match, so a truncated or altered copy fails.
        assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(file.toPath()));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(activity.getContentResolver()).getInsertStatements();
        // Takes the newest insert, because a test may select more than once before the attempt
        // that succeeds.
        ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
        ContentValues row = insert.getContentValues();
        assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};
        for (int i = 0; i < flags.length; i++) {
            // Only the flag of this kind may be true; for an alarm that is IS_RINGTONE false,
            // IS_NOTIFICATION false, IS_ALARM true.
            assertEquals(i == kind, row.getAsBoolean(flags[i]));
        }
        String sound = RingtoneManager.getActualDefaultRingtoneUri(activity, type).toString();
        assertEquals(insert.getUri().toString(), sound.replaceAll("/\\d+$", ""));
        // Checks the latest action only, so an ERROR earlier in the same test does not fail it.
        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(results.size() - 1));
    }

    /**
     * Asserts the newest dialog shows this string resource, accepts it, then runs pending work; a
     * dialog that is not the support AlertDialog fails the cast.
     */
    void confirm(int message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.run();
    }

    // An asset row becomes the notification sound.
    @Test
    public void assetBecomesNotificationSound() throws Exception {
        select(activity, 0, "Set as notification sound");
        assertSet(TYPE_NOTIFICATION, TONE_A);
    }

    @Test
    public void webFileIsFetchedFromServer() throws Exception {
        // Port 0 lets the system pick a free port, which serve writes into row 2's address.
        server = new MediaServer(0, MEDIA);
        server.start();
        int port = serve(activity, 2, server, "/media/tone_c.wav");
        // With the server stopped the first alarm attempt must fail and arrive as an ERROR
        // broadcast.
        server.stop();
        select(activity, 2, "Set as alarm sound");
        host.run();
        assertEquals(SetRingtoneService.ERROR, results.get(0));
        // Restarted on the same port, so the address stored in row 2 reaches it again.
        server = new MediaServer(port, MEDIA);
        server.start();
        select(activity, 2, "Set as alarm sound");
        assertSet(TYPE_ALARM, new File(MEDIA, "tone_c.wav"));
    }

    @Test
    public void writeSettingsIsGrantedOnTheSystemScreen() throws Exception {
        AppOpsManager ops = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        String op = AppOpsManager.OPSTR_WRITE_SETTINGS;
        // Starts refused, so Set as ringtone first explains and then sends the user to the system
        // screen.
        shadowOf(ops).setMode(op, Process.myUid(), activity.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        // First pass: the user returns still refused and nothing is set; second pass: the op is
        // allowed, so a broadcast arrives.
        for (int mode : new int[] {AppOpsManager.MODE_ERRORED, AppOpsManager.MODE_ALLOWED}) {
            select(activity, 0, "Set as ringtone");
            confirm(R.string.write_settings_permission_request);
            Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
            assertEquals("package:" + activity.getPackageName(), settings.getDataString());
            shadowOf(ops).setMode(op, Process.myUid(), activity.getPackageName(), mode);
            // Both passes answer RESULT_CANCELED, so the outcome depends on the op mode read after
            // returning, not on the result code.
            shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
            host.run();
            // results stays empty after the refused pass, so in the allowed pass a non-empty list
            // means that pass's broadcast.
            assertEquals(mode == AppOpsManager.MODE_ALLOWED, !results.isEmpty());
        }
        assertSet(TYPE_RINGTONE, TONE_A);
    }

    @Test
    public void storagePermissionIsAskedWithExplanationWhenAdvised() throws Exception {
        // Withdraws the grant from setUp so the alarm action must request storage writing.
        shadowOf(host.app).denyPermissions(STORAGE);
        // First pass: no rationale is advised, so the request goes out without a dialog and is
        // denied; with the rationale flag set, the second pass shows the explanation first and the
        // grant lets the alarm be set.
        for (int grant : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
            select(activity, 0, "Set as alarm sound");
            if (grant == PackageManager.PERMISSION_GRANTED) {
                confirm(R.string.file_save_permission_request);
            }
            Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertArrayEquals(new String[] {STORAGE},
                    ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
            // The answer copies the request intent and adds one result per requested name, here
            // one int for the single permission.
            shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent(ask)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {grant}));
            host.run();
            assertEquals(grant == PackageManager.PERMISSION_GRANTED, !results.isEmpty());
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        }
        assertSet(TYPE_ALARM, TONE_A);
    }

    @Test
    public void refusalsShowTheirToasts() {
        // Each refusal below must show its toast without starting a set, which the empty results
        // at the end confirm.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 0, "Set as alarm sound");
        assertEquals("Unable to set the alarm sound: no external storage",
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        select(activity, 3, "Set as notification sound");
        assertEquals("Unable to set a live stream as the notification sound",
                ShadowToast.getTextOfLatestToast());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // Without a phone the menu lacks the ringtone item; the empty label clicks nothing and
        // only returns the offered labels.
        assertFalse(select(activity, 0, "").contains("Set as ringtone"));
        // Fed straight to the activity with id 0 in group 1, bypassing the menu, so the activity
        // itself must still refuse with its toast.
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        activity.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone",
                ShadowToast.getTextOfLatestToast());
        host.run();
        assertTrue(results.isEmpty());
    }
}
