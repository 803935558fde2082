/*
 * Callback for a finished track info request. It closes the progress dialog, cancels the request
 * and copies the item's title and description plus the fetched artist, album and year into the
 * activity. It then refreshes those fields and opens the track info dialog.
 */
package com.melmevel.song;

final class Audio204209TrackInfoListener implements TrackInfoListener {
	
	Audio204209TrackInfoListener(Audio204209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		audio.removeDialog(Audio204209.DIALOG_PROGRESS);
		audio.cancelTrackInfoRequest();
		
		audio.trackTitle   = this.item.title;
		// A null info blanks artist, album and year so nothing from an earlier track remains.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum  = info.album;
			audio.trackYear   = info.year;
		} else {
			audio.trackArtist = audio.trackAlbum = audio.trackYear = "";
		}
		audio.trackShoutcast = "";
		audio.trackDescription = this.item.description;		
		
		audio.updateTrackInfo();
		audio.showingTrackInfo = true;
		audio.prepareTrackInfoDialog();
		audio.showDialog(Audio204209.DIALOG_TRACK_INFO);
	}
	
	private final AudioItem item;
	private final Audio204209 audio;

}
