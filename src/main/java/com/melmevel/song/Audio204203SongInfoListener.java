package com.melmevel.song;

/**
 * Passes the result of a song info request on to the activity. For the error
 * codes -1 and -3 the text that came back is kept.
 */
final class Audio204203SongInfoListener implements InfoFetchTask.SongRequestListener {

	Audio204203SongInfoListener(Audio204203 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSongInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onRequestError(String htmlData, int htmlCode) {
		// Other codes are ignored, so lastBadHtml keeps the text from the most recent -1 or -3
		// error.
		switch (htmlCode) {
		case -1:
		case -3:
			audio.lastBadHtml = htmlData;
			break;
		default:
			break;
		}
	}
	
	private final AudioItem item;
	private final Audio204203 audio;
	
}
