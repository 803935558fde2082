package com.melmevel.song;

/**
 * The tags read from a file or asset: its title besides artist, album and year. A missing tag
 * is null.
 */
public class LocalInfo extends TrackInfo {

    String title;
}
