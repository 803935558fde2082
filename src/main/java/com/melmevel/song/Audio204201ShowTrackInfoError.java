package com.melmevel.song;

import android.widget.Toast;

/**
 * Runnable that shows a message when track info
 * could not be retrieved.
 */
final class Audio204201$19 implements Runnable {
    final Audio204201                           this$0;
    
    Audio204201$19(Audio204201 audio204201) {
        this$0 = audio204201;
    }

    @Override 
    public final void run() {
        this$0.removeDialog(3);
        // Only dialog 3 is removed; no track info fields change and dialog 2 is not shown.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
