package com.melmevel.song;

/**
 * Gets the tags that AssetInfoLoader or FileInfoLoader read, on the main thread; null when the
 * track could not be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
