package com.melmevel.song;

/**
 * TrackInfoListener that shows the track info received for an item.
 */
final class Audio204201$17 implements
        TrackInfoListener {

    final Audio204201                           this$0;
    final AudioItem                             val$item;
    
    Audio204201$17(Audio204201 audio204201, AudioItem audioitem) {
        this$0 = audio204201;
        val$item = audioitem;        
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        // Dialog 3 is removed and the animation stopped before the fields change and dialog 2 is
        // shown.
        this$0.removeDialog(3);
        this$0.stopRefreshAnimation();
        this$0.trackInfoTitle = val$item.title;
        // A null result clears artist, album and year, so values from an earlier item are not
        // shown.
        if (trackinfo != null) {    
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        // Views are refreshed from the fields above before dialog 2 is shown.
        this$0.updateTrackInfoViews();            
        this$0.showingTrackInfo = true;
        this$0.resetTrackInfoProgress();
        this$0.showDialog(2);
    }
}
