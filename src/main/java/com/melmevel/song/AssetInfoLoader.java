package com.melmevel.song;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import java.io.IOException;

/**
 * Reads the title, artist, album and year tags of an asset and gives them to the listener as a
 * LocalInfo, or null when the asset cannot be read. The asset's descriptor is closed after.
 */
public class AssetInfoLoader extends TrackInfoLoader<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(),
                    assets[0].getLength());
            TrackInfo info = FileInfoLoader.readTags(retriever);
            assets[0].close();
            return info;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }
}
