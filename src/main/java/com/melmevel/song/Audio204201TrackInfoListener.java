/*
 * Receives fetched track info for one item, fills the audio object's track-info fields from the
 * item and that info, refreshes the views and opens the track info dialog.
 */
package com.melmevel.song;

/**
 * TrackInfoListener that shows the track info received for an item.
 */
final class Audio204201TrackInfoListener implements
        TrackInfoListener {

    final Audio204201                           audio;
    final AudioItem                             item;
    
    Audio204201TrackInfoListener(Audio204201 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;        
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        audio.removeDialog(Audio204201.DIALOG_FETCHING_TRACK_INFO);
        audio.stopRefreshAnimation();
        audio.trackInfoTitle = item.title;
        // A null info still opens the dialog, with artist, album and year left blank.
        if (info != null) {    
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
            audio.trackInfoYear = info.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The shoutcast text is always cleared on this path.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Comes after all field updates so that the views show this item.
        audio.updateTrackInfoViews();            
        audio.showingTrackInfo = true;
        audio.resetTrackInfoProgress();
        audio.showDialog(Audio204201.DIALOG_TRACK_INFO);
    }
}
