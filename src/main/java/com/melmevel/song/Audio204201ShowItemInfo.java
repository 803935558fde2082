package com.melmevel.song;

/**
 * Runnable that shows the track info dialog with only the
 * item's own title and description.
 */
final class Audio204201$18 implements Runnable {
    final Audio204201                           this$0;
    final AudioItem                             val$item;

    Audio204201$18(Audio204201 audio204201, AudioItem audioitem) {
        this$0 = audio204201;
        val$item = audioitem;
    }

    @Override 
    public final void run() {
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.resetTrackInfoProgress();
        // Only title and description come from the item. The other fields are cleared so no
        // earlier values remain.
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.updateTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
