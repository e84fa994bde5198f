/*
 * Checks that the ringtone service writes a sound into the media store in its type's folder, with
 * its type's flag and the asset's bytes, and makes it the default for that type. Requests come
 * either from a long press on a row in the main activity or from a start intent built here.
 * Outcomes are seen through the service's RINGTONE_SET and ERROR broadcasts, which a receiver
 * registered after the Host resets the registry collects into results.
 */
package com.Dranofen.Sounds.Notification.Effects.Music.Ringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Prefix for the service's extras and broadcast actions.
     */
    private static final String SERVICE = Host.PREFIX + "SetRingtoneService.";

    private Host host;
    /**
     * The recorded action names with SERVICE stripped, e.g. "RINGTONE_SET".
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void setUp() {
        host = new Host();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length()));
            }
        }, filter);
    }

    private Audio464805 launch() {
        // setup() takes the activity through create, start and resume. settle() then delivers any
        // service starts it queued.
        Audio464805 activity = Robolectric.buildActivity(Audio464805.class).setup().get();
        host.settle();
        return activity;
    }

    private static byte[] read(InputStream in) throws IOException {
        // try-with-resources closes the stream even when reading fails.
        try (InputStream source = in) {
            return source.readAllBytes();
        }
    }

    /**
     * The default sound of that type, checked to be a MediaStore entry in the folder with the
     * flag and the asset's bytes.
     */
    private void assertDefaultSound(int type, String asset, String folder, String flag) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        // Reads the relative path and the type's flag column from the entry that the default
        // points to.
        try (Cursor cursor = host.app.getContentResolver().query(sound, new String[]{
                MediaStore.MediaColumns.RELATIVE_PATH, flag}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertTrue(cursor.getString(0), cursor.getString(0).startsWith(folder));
            // The flag column must hold 1 for this type.
            assertEquals(1, cursor.getInt(1));
        }
        // The stored bytes must match the bundled asset exactly.
        assertArrayEquals(read(host.app.getAssets().open(asset)),
                read(host.app.getContentResolver().openInputStream(sound)));
    }

    private void start(String uri, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        // The uri is an asset name, and the title "Sound" is fixed.
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Sound", null, AudioItem.Type.AUDIO));
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        // Returns at the first broadcast, so results must be empty before each start.
        host.await(() -> !results.isEmpty());
    }

    @Test
    public void longPressedSoundBecomesTheRingtone() throws IOException {
        Audio464805 activity = launch();
        // Storage is mounted first, since an unmounted storage is refused with a toast.
        host.perform(activity, new String[]{"mount"});

        // The second row is expected to hold chirp.wav, as the assertion below checks.
        host.perform(activity, new String[]{"longpress", "2", "Set as ringtone"});
        // Answers the permission request opened by the choice, which lets the service start.
        host.perform(activity, new String[]{"grant"});
        host.await(() -> !results.isEmpty());

        assertEquals("[RINGTONE_SET]", results.toString());
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "chirp.wav", Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
    }

    @Test
    public void eachKindGoesToItsFolderWithItsFlag() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        start("bell.wav", RingtoneManager.TYPE_NOTIFICATION);
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "bell.wav", Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION);

        // Without this, await would see the earlier result and return before the alarm is set.
        results.clear();
        start("alarm.wav", RingtoneManager.TYPE_ALARM);
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "alarm.wav", Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    @Test
    public void unreadableSourceEndsInErrorWithNothingSet() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        start("missing.wav", RingtoneManager.TYPE_RINGTONE);

        assertEquals("[ERROR]", results.toString());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
        // No media store entry was created for the failed source.
        try (Cursor cursor = host.app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                null, null, null, null)) {
            assertEquals(0, cursor.getCount());
        }
    }

    @Test
    public void unmountedStorageIsRefusedWithAToast() {
        Audio464805 activity = launch();
        // Permissions are granted first, so the refusal can only come from the storage state.
        host.perform(activity, new String[]{"grant"});

        host.perform(activity, new String[]{"longpress", "2", "Set as ringtone"});
        host.settle();

        assertEquals("No storage is mounted to save the ringtone", ShadowToast.getTextOfLatestToast());
        // The refusal starts no service.
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));
    }
}
