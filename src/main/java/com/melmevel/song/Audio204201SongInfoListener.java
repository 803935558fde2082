package com.melmevel.song;

/**
 * Listener that shows the fetched song info for an item
 * and keeps the response text of some errors.
 */
final class Audio204201SongInfoListener implements InfoFetchTask.SongRequestListener {
    final Audio204201                           audio;
    final AudioItem                             item;

    Audio204201SongInfoListener(Audio204201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override 
    public final void onSongInfo(ShoutcastInfo info) {
        // Display is left to the outer class; this listener only passes the item and the info
        // along.
        audio.showTrackInfo(item, info);
    }

    @Override 
    public final void onRequestError(String htmlData, int htmlCode) {
        // Keep the response text for error codes -1 and -3.
        switch (htmlCode) {
        case -1: // fall through
        case -3:
            // Other codes leave the previously kept text unchanged.
            audio.lastTrackInfoHtml = htmlData;
            break;
            
        default:
            // Do nothing
            break;
        }
    }
}
