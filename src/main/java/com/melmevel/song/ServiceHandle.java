package com.melmevel.song;

/**
 * The cache records of downloadable tracks, keyed by track URI. AudioCacheMap holds them and
 * AudioCacheService hands its calls on to that map.
 */
public interface ServiceHandle {
    boolean contains(String key);

    /**
     * @return true when a record exists and its file is downloaded
     */
    boolean isCached(String key);

    CacheItem getItem(String key);

    CacheItem.Status getStatus(String key);

    String getFilePath(String key);

    String getFileName(String key);

    void setStatusListener(StatusListener l);

    /**
     * Keeps the playback position of the track.
     */
    void setProgress(String key, int progress);

    void setProgressAndStatus(String key, int progress, CacheItem.Status status);

    /**
     * Creates the record when there is none yet.
     */
    void setStatus(String key, CacheItem.Status status);

    void setFilePath(String key, String path);

    void setDownloaded(String key, boolean isDownloaded);

    /**
     * @return the directory the downloaded tracks are stored in
     */
    String getCachePath();

    /**
     * @return a path in the cache directory for the file of this URI
     */
    String createFilePath(String filename);
}
