package com.melmevel.song;

import android.os.Environment;

/**
 * The checks that decide whether cached tracks can be kept and downloaded. The cache lives on
 * external storage (see AudioCacheMap.getCachePath).
 */
public final class CacheSettings {

    /**
     * @return true when external storage is mounted for reading and writing
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are resumed only while this holds. A download is written to the cache
     * directory, so it needs writable storage.
     */
    public static boolean isDownloadAllowed() {
        return isStorageAvailable();
    }
}
