/*
 * Saves the cache records in the background. The AUDIO_CACHE map is flattened into a Parcel, and
 * its marshalled bytes become the private file named by FILENAME. The broadcast action starts as
 * SAVED and switches to ERROR on an IOException. The file name is attached either way, so
 * AudioCacheLoader can later read that same file.
 */
package com.melmevel.song;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * IntentService that writes the AUDIO_CACHE map to the file FILENAME in internal storage and
 * reports SAVED or ERROR, each with FILENAME. AudioCacheLoader reads the file back.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.melmevel.song.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.melmevel.song.extra.AUDIO_CACHE");
        Intent mIntent = new Intent("com.melmevel.song.AudioCacheSaver.broadcast.SAVED");
        Parcel parcel = Parcel.obtain();
        try {
            // Writes in the layout that AudioCacheMap.CREATOR reads back when AudioCacheLoader
            // reloads the file.
            cache.writeToParcel(parcel, 0);
            // MODE_PRIVATE replaces any earlier contents of the file, so each save holds one
            // complete snapshot.
            FileOutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            try {
                out.write(parcel.marshall());
            } finally {
                out.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            mIntent.setAction("com.melmevel.song.AudioCacheSaver.broadcast.ERROR");
        } finally {
            // In finally, so the parcel is recycled on both success and failure.
            parcel.recycle();
        }
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
        sendBroadcast(mIntent);
    }
}
