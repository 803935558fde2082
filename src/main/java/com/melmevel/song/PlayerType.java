package com.melmevel.song;

/**
 * The ways a track can be played: streamed from its URL or downloaded first.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
