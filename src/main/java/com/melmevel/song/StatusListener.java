package com.melmevel.song;

/**
 * Told of every status change of a cache record.
 */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.Status status);
}
