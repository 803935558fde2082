/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.melmevel.song;

import android.widget.Toast;

final class Audio204209ShowTrackInfoError implements Runnable {
	
	Audio204209ShowTrackInfoError(Audio204209 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio204209.DIALOG_PROGRESS);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio204209 audio;

}
