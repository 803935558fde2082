/*
 * Loads the saved cache records in the background. The file named by the FILENAME extra is read
 * whole into a Parcel and rebuilt with AudioCacheMap.CREATOR, and the result goes out in a
 * broadcast. A missing file counts as success with an empty map. Any other IOException turns the
 * action into ERROR and sends no map. Either way the file name is attached, so receivers can tell
 * which load finished.
 */
package com.melmevel.song;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that reads the map AudioCacheSaver wrote to the file FILENAME and reports LOADED
 * with FILENAME and AUDIO_CACHE, or ERROR with FILENAME.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.melmevel.song.extra.FILENAME");
        Intent mIntent = new Intent("com.melmevel.song.AudioCacheLoader.broadcast.LOADED");
        try {
            FileInputStream in = openFileInput(fileName);
            Parcel parcel = Parcel.obtain();
            try {
                // The array is sized from the channel and filled with readFully, so it holds
                // exactly the bytes AudioCacheSaver wrote.
                byte[] data = new byte[(int) in.getChannel().size()];
                new DataInputStream(in).readFully(data);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the position at the end of the data, so it is rewound to 0
                // before the records are read from the first one.
                parcel.setDataPosition(0);
                mIntent.putExtra("com.melmevel.song.extra.AUDIO_CACHE", AudioCacheMap.CREATOR.createFromParcel(parcel));
            } finally {
                // In finally, so the parcel is recycled and the stream closed whether or not the
                // read succeeds.
                parcel.recycle();
                in.close();
            }
        } catch (FileNotFoundException ex) {
            // A file not saved yet holds no records: the cache starts empty.
            mIntent.putExtra("com.melmevel.song.extra.AUDIO_CACHE", new AudioCacheMap());
        } catch (IOException ex) {
            ex.printStackTrace();
            mIntent.setAction("com.melmevel.song.AudioCacheLoader.broadcast.ERROR");
        }
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.melmevel.song.extra.FILENAME", fileName);
        sendBroadcast(mIntent);
    }
}
