package com.melmevel.song;

import android.content.Context;

/**
 * Keeps track of the app's usage session: when the last screen stopped.
 */
public final class SessionTracker {

    private static long startedAtMillis;
    private static long stoppedAtMillis;

    /**
     * Notes that a screen was created: a session starts.
     */
    public static void startSession() {
        startedAtMillis = System.currentTimeMillis();
        stoppedAtMillis = 0;
    }

    /**
     * Notes that a stopped screen came back: the session goes on.
     */
    public static void resumeSession() {
        stoppedAtMillis = 0;
    }

    /**
     * Notes that a screen stopped; the session ends here unless another screen starts.
     */
    public static void stop(Context context) {
        stoppedAtMillis = System.currentTimeMillis();
    }
}
