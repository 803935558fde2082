package com.melmevel.song;

/**
 * The cache record of one track: its download and playback status, whether its file is
 * downloaded, where that file is and the playback position.
 */
public class CacheItem {

    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public Status status = Status.NONE;
    public boolean downloaded;
    public String filePath = "";
    public int progress;

    /**
     * @return a new record for a track that has none
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
