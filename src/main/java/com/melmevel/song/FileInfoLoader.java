package com.melmevel.song;

import android.media.MediaMetadataRetriever;
import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, artist, album and year tags of a file path or URL and gives them to the
 * listener as a LocalInfo, or null when the track cannot be read.
 */
public class FileInfoLoader extends TrackInfoLoader<String> {

    private final TrackInfoListener listener;

    public FileInfoLoader(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        listener.onTrackInfo(info);
    }

    /**
     * Reads the tags of the retriever's source, then releases it.
     */
    static LocalInfo readTags(MediaMetadataRetriever retriever) throws IOException {
        LocalInfo info = new LocalInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        retriever.release();
        return info;
    }
}
