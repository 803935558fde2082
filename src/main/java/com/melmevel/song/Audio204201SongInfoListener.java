package com.melmevel.song;

/**
 * Listener that shows the fetched song info for an item
 * and keeps the response text of some errors.
 */
final class Audio204201$16 implements InfoFetchTask.SongRequestListener {
    final Audio204201                           this$0;
    final AudioItem                             val$item;

    Audio204201$16(Audio204201 audio204201, AudioItem audioitem) {
        this$0 = audio204201;
        val$item = audioitem;
    }

    @Override 
    public final void onSongInfo(ShoutcastInfo shoutcastinfo) {
        // Display is left to the outer class; this listener only passes the item and the info
        // along.
        this$0.showTrackInfo(val$item, shoutcastinfo);
    }

    @Override 
    public final void onRequestError(String s, int i) {
        // Keep the response text for error codes -1 and -3.
        switch (i) {
        case -1: // fall through
        case -3:
            // Other codes leave the previously kept text unchanged.
            this$0.lastTrackInfoHtml = s;
            break;
            
        default:
            // Do nothing
            break;
        }
    }
}
