package com.melmevel.song;

import android.widget.Toast;

/**
 * Runnable that shows a message when track info
 * could not be retrieved.
 */
final class Audio204201ShowTrackInfoError implements Runnable {
    final Audio204201                           audio;
    
    Audio204201ShowTrackInfoError(Audio204201 audio) {
        this.audio = audio;
    }

    @Override 
    public final void run() {
        audio.removeDialog(Audio204201.DIALOG_FETCHING_TRACK_INFO);
        // Only dialog 3 is removed; no track info fields change and dialog 2 is not shown.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
