/*
 * Runnable that closes the activity's progress dialog and shows a long toast saying the track info
 * could not be fetched.
 */
package com.melmevel.song;

import android.widget.Toast;

final class Audio204203ShowTrackInfoError implements Runnable {
	
	Audio204203ShowTrackInfoError(Audio204203 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio204203.PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio204203 audio;

}
