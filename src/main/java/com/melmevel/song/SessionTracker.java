package com.melmevel.song;

import android.content.Context;

/**
 * Keeps track of the app's usage session: when the last screen stopped.
 */
public final class SessionTracker {

    private static long stoppedAtMillis;

    /**
     * Notes that a screen stopped; the session ends here unless another screen starts.
     */
    public static void stop(Context context) {
        stoppedAtMillis = System.currentTimeMillis();
    }
}
