/*
 * Keeps the cache records, keyed by track URI, in a HashMap. Readers never add entries: an unknown
 * key yields an empty record. Writers create a record on first use through item(). Status changes
 * are reported to the one listener, if set. Only the records cross a parcel, as a count followed
 * by five fields per record, so the listener is never part of it.
 */
package com.melmevel.song;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records, track URI to CacheItem. It travels to AudioCacheSaver and back from
 * AudioCacheLoader as a parcel; the status listener is not part of it.
 */
public class AudioCacheMap implements ServiceHandle, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    private StatusListener statusListener;

    public AudioCacheMap() {
    }

    /**
     * @return the record of the key, created when there is none yet
     */
    private CacheItem item(String key) {
        // Setters go through here, so setting a value on an unknown key creates its record.
        CacheItem item = items.get(key);
        if (item == null) {
            item = CacheItem.empty();
            items.put(key, item);
        }
        return item;
    }

    @Override
    public boolean contains(String key) {
        return items.containsKey(key);
    }

    @Override
    public boolean isCached(String key) {
        // contains is checked first because get on an unknown key returns null.
        return contains(key) && items.get(key).downloaded;
    }

    @Override
    public CacheItem getItem(String key) {
        // An unknown key gets a record from CacheItem.empty() that is not put in the map, so
        // lookups never add keys.
        return contains(key) ? items.get(key) : CacheItem.empty();
    }

    @Override
    public CacheItem.Status getStatus(String key) {
        return getItem(key).status;
    }

    @Override
    public String getFilePath(String key) {
        return getItem(key).filePath;
    }

    @Override
    public String getFileName(String key) {
        // Only the last path segment is returned. With the path built by createFilePath, that is
        // the encoded URI.
        return new File(getFilePath(key)).getName();
    }

    @Override
    public void setStatusListener(StatusListener l) {
        statusListener = l;
    }

    @Override
    public void setProgress(String key, int progress) {
        // Unlike setStatus, a progress change alone does not notify the listener.
        item(key).progress = progress;
    }

    @Override
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        item(key).progress = progress;
        // Progress is stored before the status is set, so the listener sees the new progress when
        // it is told.
        setStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.Status status) {
        // The listener is called on every call, even when the status is unchanged.
        item(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    @Override
    public void setFilePath(String key, String path) {
        item(key).filePath = path;
    }

    @Override
    public void setDownloaded(String key, boolean isDownloaded) {
        item(key).downloaded = isDownloaded;
    }

    @Override
    public String getCachePath() {
        return new File(Environment.getExternalStorageDirectory(), "com.melmevel.song/audio").getPath();
    }

    /**
     * The whole URI, encoded, is the file name, so each URI has a file of its own.
     */
    @Override
    public String createFilePath(String filename) {
        return new File(getCachePath(), Uri.encode(filename)).getPath();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The layout is the count, then per record the key, status name, downloaded as 1 or 0,
        // file path and progress; createFromParcel reads these in the same order. One record gives
        // an int 1 followed by those five fields.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.filePath);
            out.writeInt(item.progress);
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // Goes through item(), so a key that appears twice in the parcel ends up as a single
            // record holding the later values.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readString());
                item.status = CacheItem.Status.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.filePath = in.readString();
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
