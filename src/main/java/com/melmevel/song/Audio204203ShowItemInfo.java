/*
 * Runnable that holds an Audio204203 activity and an item, closes the progress dialog, cancels the
 * track info request, fills the activity's track info fields from the item and shows the track
 * info dialog.
 */
package com.melmevel.song;

/**
 * Shows dialog 2 with only the item's title and description. Artist, album and year stay empty.
 */
final class Audio204203ShowItemInfo implements Runnable {
        	
	Audio204203ShowItemInfo(Audio204203 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(Audio204203.PROGRESS_DIALOG);
		audio.cancelTrackInfoRequest();
		audio.prepareTrackInfoDialog();
		
		audio.trackInfoTitle   = this.item.title;
		audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;		
		
		// Runs only after all six fields are set, and showingTrackInfo is set before the dialog
		// opens.
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.showDialog(Audio204203.TRACK_INFO_DIALOG);
	}
	
	private final AudioItem item;
	private final Audio204203 audio;

}
