/*
 * Handles each intent on the IntentService worker thread: reads the track, asset folder and sound
 * type from PREFIX-named extras, inserts a MediaStore audio row in the matching public folder,
 * copies the track's bytes into it, and makes that row the default sound of the type. A failed
 * copy deletes the row before the error broadcast. Success and each caught failure end in one
 * broadcast carrying the type.
 */
package com.solvira.waqiah.mp3.islamic;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Adds a track to MediaStore in the public Ringtones, Notifications or Alarms folder, with the
 * matching IS_* flag, copies its file there and sets it as the default sound of its type. Broadcasts RINGTONE_SET, or ERROR when a step
 * fails.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Prefix of every extra name and broadcast action the service reads or sends.
     */
    private static final String PREFIX = "com.solvira.waqiah.mp3.islamic.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        final String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type extra counts as a ringtone.
        final int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        try {
            // Any type other than ringtone or notification, alarm included, goes to the Alarms
            // folder.
            final String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            // Taken from the location, so "waqiah_part2.wav" gives "wav", used both in the display
            // name and to look up the MIME type.
            final String extension = MimeTypeMap.getFileExtensionFromUrl(item.getLocation());
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, item.getTitle() + "." + extension);
            values.put(MediaStore.MediaColumns.TITLE, item.getTitle());
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            // RELATIVE_PATH puts the file under the public folder on shared storage rather than an
            // app folder.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // The returned content URI is both where the bytes are written and what becomes the
            // default sound.
            final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // Asset items are opened from the folder given in the extra; other items are read from
            // their location as a URL.
            try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.getLocation())
                                                 : new URL(item.getLocation()).openStream();
                 OutputStream out = getContentResolver().openOutputStream(uri)) {
                final byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                // Removes the half-written row so no broken entry stays in MediaStore, then
                // rethrows to reach the error broadcast.
                getContentResolver().delete(uri, null, null);
                throw e;
            }
            // Set only after the copy has finished.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type));
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            sendBroadcast(new Intent(PREFIX + "ERROR").putExtra(PREFIX + "RINGTONE_TYPE", type));
        }
    }
}
