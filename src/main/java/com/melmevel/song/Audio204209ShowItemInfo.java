/*
 * Runnable that shows the track info dialog without fetched details. It closes the progress dialog
 * and cancels the pending request. It fills title and description from the item, blanks artist,
 * album, year and shoutcast, then opens the dialog.
 */
package com.melmevel.song;

final class Audio204209ShowItemInfo implements Runnable {
        	
	Audio204209ShowItemInfo(Audio204209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio204209.DIALOG_PROGRESS);
		audio.cancelTrackInfoRequest();
		audio.prepareTrackInfoDialog();
		
		audio.trackTitle   = this.item.title;
		audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = this.item.description;		
		
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio204209.DIALOG_TRACK_INFO);
	}
	
	private final AudioItem item;
	private final Audio204209 audio;

}
