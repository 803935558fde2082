/*
 * Handles each request intent on the IntentService worker thread. It opens the track either from
 * the app's assets or from its URL, inserts an audio record flagged for the requested sound type
 * into the external media store, copies the bytes into that record and makes it the system default
 * for that type. Every request ends in one broadcast with the default category: RINGTONE_SET when
 * all steps passed, ERROR when an IOException or RuntimeException stopped any of them. The
 * try-with-resources blocks close both streams on either path.
 */
package com.melmevel.song;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to external storage and sets it as the ringtone, notification sound or alarm
 * sound. Answers with a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // With no item extra, item is null and the NullPointerException below is a
        // RuntimeException, so the request is answered with ERROR.
        AudioItem item = intent.getParcelableExtra("com.melmevel.song.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.melmevel.song.SetRingtoneService.AUDIO_FOLDER");
        // RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
        int type = intent.getIntExtra("com.melmevel.song.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Starts as the success action and is replaced only in the catch block, so exactly one
        // reply is sent on both paths.
        String action = "com.melmevel.song.SetRingtoneService.RINGTONE_SET";
        // An asset's uri is relative to the playlist's asset folder; other tracks are read from their URL.
        try (InputStream in = item.isAsset() ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
                : new URL(item.uri).openStream()) {
            // Any type other than ringtone or notification, alarm included, is filed under the
            // alarms directory.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The display name is the last path segment of the uri, so a uri ending in one.mp3
            // gives one.mp3.
            String name = new File(item.uri).getName();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // From Android 10 on, the media store places the file itself; before, it is named by its path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
            }
            // insert can return null instead of throwing, and that case is turned into an
            // IOException so it also gets the ERROR reply.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Not added to the media store: " + name);
            }
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[8192];
                // Copies in 8192-byte chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            // Reached only after the copy and the closing of the output stream succeed, so a
            // failed copy never becomes the default sound.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = "com.melmevel.song.SetRingtoneService.ERROR";
        }
        Intent reply = new Intent(action);
        // All categories of a broadcast must match the receiver's filter, so a receiver gets this
        // reply only if its filter lists the default category.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(reply);
    }
}
