package com.melmevel.song;

/**
 * What a track-info lookup gives: the artist, album and year where known.
 */
public abstract class TrackInfo {

    String artist;
    String album;
    String year;
}
