/*
 * Uses the activity's context and options menus to set playlist tracks as the ringtone,
 * notification and alarm sounds and to share them. It then reads the results back through
 * RingtoneManager, MediaStore rows, toasts and started intents. The ringtone tests count
 * broadcasts whose actions begin with SERVICE, and they wait for each request's broadcast before
 * they check the stored sounds.
 */
package com.solvira.waqiah.mp3.islamic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class RingtoneShareTest {

    /**
     * The trailing dot lets callers append the action suffix directly.
     */
    private static final String SERVICE = "com.solvira.waqiah.mp3.islamic.SetRingtoneService.";

    private final Host host = new Host();

    /**
     * The sets argument is a running total of RINGTONE_SET plus ERROR broadcasts since the test
     * began, so a third request passes 3. Group 1 targets the ringtone, 2 the notification and 3
     * the alarm, as the toasts below show.
     */
    private void setAs(Audio36253 activity, int group, int position, int sets) {
        host.context(activity, group, position);
        host.until(() -> host.sent(SERVICE + "RINGTONE_SET") + host.sent(SERVICE + "ERROR") == sets);
    }

    /**
     * Returns null while no default of that type exists, which the refusal test asserts.
     */
    private Uri sound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    @Test
    public void assetTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        final Audio36253 activity = host.start(3);
        setAs(activity, 1, 0, 1);
        setAs(activity, 2, 1, 2);
        setAs(activity, 3, 2, 3);
        assertEquals(3, host.sent(SERVICE + "RINGTONE_SET"));
        assertSound(RingtoneManager.TYPE_RINGTONE, "Ringtones", "Al-Waqiah, part 1.wav", MediaStore.Audio.AudioColumns.IS_RINGTONE);
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "Notifications", "Al-Waqiah, part 2.wav", MediaStore.Audio.AudioColumns.IS_NOTIFICATION);
        assertSound(RingtoneManager.TYPE_ALARM, "Alarms", "Al-Waqiah, part 3.wav", MediaStore.Audio.AudioColumns.IS_ALARM);
    }

    /**
     * Checks the first MediaStore row behind the default URI: its folder prefix, display name and
     * type flag. It then compares the full stream length with a fixed size.
     */
    private void assertSound(int type, String folder, String name, String flag) throws Exception {
        final Uri uri = sound(type);
        try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null);
             InputStream in = host.app.getContentResolver().openInputStream(uri)) {
            assertTrue(row.moveToFirst());
            assertTrue(row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)).startsWith(folder));
            assertEquals(name, row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
            assertEquals(1, row.getInt(row.getColumnIndexOrThrow(flag)));
            assertEquals(32044, in.readAllBytes().length);
        }
    }

    @Test
    public void refusalsAndUnreadableTrack() throws Exception {
        host.savePlaylist(Host.item("http://127.0.0.1:9/live", "Live", "LIVE"), Host.item("missing.wav", "Missing", "ASSET"),
                          Host.item("waqiah_part1.wav", "Part 1", "ASSET"));
        final Audio36253 activity = host.start(3);
        host.context(activity, 2, 0);
        // The refusal toast appears straight after the menu call, and it adds no broadcast, since
        // the next total is only 1.
        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());

        // The unreadable asset yields ERROR instead of RINGTONE_SET and leaves the ringtone unset.
        setAs(activity, 1, 1, 1);
        assertEquals(1, host.sent(SERVICE + "ERROR"));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));

        final TelephonyManager telephony = (TelephonyManager)host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without telephony the ringtone is refused, but the alarm still works, so the total
        // reaches 2: one ERROR and one RINGTONE_SET.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        host.context(activity, 1, 2);
        assertEquals("This device has no phone, so no ringtone can be set.", ShadowToast.getTextOfLatestToast());
        setAs(activity, 3, 2, 2);
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
        assertNull(sound(RingtoneManager.TYPE_RINGTONE));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        host.context(activity, 3, 2);
        assertEquals("No external storage: unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
        // The unchanged total shows that no broadcast followed the storage refusal.
        assertEquals(2, host.sent(SERVICE + "RINGTONE_SET") + host.sent(SERVICE + "ERROR"));
    }

    @Test
    public void shareFromContextMenuOptionsMenuAndShareAction() throws Exception {
        final Audio36253 activity = host.start(3);
        // Group 4 shares the chosen row, here part 3, through an ACTION_SEND intent.
        host.context(activity, 4, 2);
        Intent shared = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Al-Waqiah, part 3", shared.getStringExtra(Intent.EXTRA_TEXT));

        // The chooser model stored under "share_history.xml" is read reflectively; its intent
        // carries generic text rather than a track title.
        final Object model = ReflectionHelpers.callStaticMethod(Class.forName("com.actionbarsherlock.widget.ActivityChooserModel"), "get",
                ClassParameter.from(Context.class, activity), ClassParameter.from(String.class, "share_history.xml"));
        final Intent action = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals("text/plain", action.getType());
        assertEquals("Listening to Surah Waqiah", action.getStringExtra(Intent.EXTRA_TEXT));

        shadowOf(activity.getListView()).performItemClick(1);
        host.until(() -> activity.audioService.isPlaying());
        // The options-menu share names the playing track, part 2, and not the row shared earlier.
        activity.onOptionsItemSelected(Host.option(activity, R.id.share));
        shared = shadowOf(activity).getNextStartedActivity();
        assertEquals("Listening to Al-Waqiah, part 2", shared.getStringExtra(Intent.EXTRA_TEXT));
    }
}
