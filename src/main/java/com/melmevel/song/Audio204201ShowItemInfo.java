/*
 * Closes the fetching dialog on the audio object, fills its shared track-info fields from the item
 * alone, refreshes the views and opens the track info dialog.
 */
package com.melmevel.song;

/**
 * Runnable that shows the track info dialog with only the
 * item's own title and description.
 */
final class Audio204201ShowItemInfo implements Runnable {
    final Audio204201                           audio;
    final AudioItem                             item;

    Audio204201ShowItemInfo(Audio204201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override 
    public final void run() {
        audio.removeDialog(Audio204201.DIALOG_FETCHING_TRACK_INFO);
        audio.stopRefreshAnimation();
        audio.resetTrackInfoProgress();
        audio.trackInfoTitle = item.title;
        // Blanked so that values from an earlier item are not shown.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Called after all fields are set so that the views show them.
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        audio.showDialog(Audio204201.DIALOG_TRACK_INFO);
    }
}
