/*
 * Callback for a finished track info request. It closes the progress dialog, cancels the pending
 * request and copies the item's title and description plus the fetched artist, album and year into
 * the activity's fields. It then refreshes the fields and opens the track info dialog.
 */
package com.melmevel.song;

final class Audio204203TrackInfoListener implements TrackInfoListener {
	
	Audio204203TrackInfoListener(Audio204203 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio204203.PROGRESS_DIALOG);
		audio.cancelTrackInfoRequest();
		
		audio.trackInfoTitle   = this.item.title;
		// A null info blanks artist, album and year rather than leaving values from an earlier
		// track on screen.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum  = info.album;
			audio.trackInfoYear   = info.year;
		} else {
			audio.trackInfoArtist = audio.trackInfoAlbum = audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;		
		
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio204203.TRACK_INFO_DIALOG);
	}
	
	private final AudioItem item;
	private final Audio204203 audio;

}
