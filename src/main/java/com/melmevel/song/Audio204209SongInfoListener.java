package com.melmevel.song;

/**
 * Passes the result of a song info request on to the activity. For the error
 * codes -1 and -3 the text that came back is kept.
 */
final class Audio204209SongInfoListener implements InfoFetchTask.SongRequestListener {

	Audio204209SongInfoListener(Audio204209 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onSongInfo(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onRequestError(String htmlData, int htmlCode) {
		// Every other code is ignored, so lastBadHtml holds the text of the latest -1 or -3 error
		// only.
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
	private final Audio204209 audio;
	
}
