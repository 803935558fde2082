package com.melmevel.song;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current index, the order and repeat settings, and the details of the
 * playlist it was built from.
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    /**
     * Why the current index moves on.
     */
    public enum AdvanceReason {
        MANUAL
    }

    /**
     * When a playlist with entries that need expanding is expanded.
     */
    public enum ExpandMode {
        AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String category;
    public String artwork;
    /**
     * Asset folder that the uris of asset tracks are relative to; none when null or empty.
     */
    public String folder;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    private int currentIndex;
    /**
     * Indexes of the tracks in the order of play while shuffling, made by shuffle.
     */
    private List<Integer> playOrder;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        currentIndex = items.isEmpty() ? -1 : 0;
        shuffle();
    }

    /**
     * @return true if an entry of the given arrays needs expanding (a podcast feed or a remote
     * playlist), so that the playlist is built by a playlist manager.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        String[] trackTypes = context.getResources().getStringArray(trackTypesResId);
        String[] trackFiles = context.getResources().getStringArray(trackFilesResId);
        for (int i = 0; i < trackFiles.length; i++) {
            if (needsExpanding(AudioItem.Source.valueOf(trackTypes[i]))) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsExpanding(AudioItem.Source source) {
        return source == AudioItem.Source.PODCAST || source == AudioItem.Source.PLAYLIST;
    }

    /**
     * Called before playlists are compared. Playlists compare by their own id, tracks or
     * instance, so there is nothing to prepare.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * @return the track at the index, or null for an invalid index.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /**
     * @return the uri of the track at the index, or null for an invalid index.
     */
    public String getTrackUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * @return the current index, -1 when there is none.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * @return the index of this very item, -1 if it is not in the playlist.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    /**
     * @return the index of the first track with the uri, -1 if there is none.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the previous track in the order of play; from the first to the last one when
     * repeating all tracks.
     * @return false if the index did not move.
     */
    public boolean previous() {
        int position = playPosition(currentIndex);
        if (position > 0) {
            currentIndex = playIndex(position - 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playIndex(items.size() - 1);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Moves to the next track in the order of play; from the last to the first one when repeating
     * all tracks.
     * @param reason why the index moves on.
     * @return false if the index did not move.
     */
    public boolean advance(AdvanceReason reason) {
        int position = playPosition(currentIndex);
        if (position < items.size() - 1) {
            currentIndex = playIndex(position + 1);
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = playIndex(0);
        } else {
            return false;
        }
        return true;
    }

    /**
     * Makes a random order of play, followed while shuffling, that starts with the current track;
     * the tracks keep their order and indexes.
     */
    public void shuffle() {
        playOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            playOrder.add(i);
        }
        Collections.shuffle(playOrder);
        if (isValidIndex(currentIndex)) {
            Collections.swap(playOrder, 0, playOrder.indexOf(currentIndex));
        }
    }

    /**
     * @return the position of the index in the order of play: the shuffled order while shuffling,
     * else the order of the tracks.
     */
    private int playPosition(int index) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.indexOf(index) : index;
    }

    /**
     * @return the index at the position in the order of play.
     */
    private int playIndex(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? playOrder.get(position) : position;
    }

    /**
     * @return true if the other playlist is this playlist, maybe loaded or expanded again: it has
     * the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other == this || (other != null && id != null && id.equals(other.id));
    }

    /**
     * @return true if the other playlist has the same tracks in the same order of play.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(playIndex(i)).matches(other.items.get(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * @return true if the object is this very playlist instance, as Object.equals would be; a
     * playlist loaded or expanded again is another instance.
     */
    public boolean isEqualTo(Object object) {
        return object == this;
    }

    /**
     * Saves a playlist to a JSON file in the app's internal storage and loads it back.
     */
    public static class PlaylistStore {

        /**
         * What the store is doing. Only CANCELLED is set from outside, from another thread.
         */
        public enum CancelState {
            STARTED,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        public volatile CancelState state;
        /**
         * Time the file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        private void setState(CancelState newState) {
            if (state != CancelState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isStarted() {
            return state == CancelState.STARTED;
        }

        public boolean isRunning() {
            return state == CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == CancelState.CANCELLED;
        }

        public boolean isFailed() {
            return state == CancelState.FAILED;
        }

        /**
         * Reads the file. A file that is not a saved playlist leaves the store failed.
         * @throws java.io.FileNotFoundException if there is no such file.
         */
        public void load(Context context, String filename) throws IOException {
            setState(CancelState.STARTED);
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                setState(CancelState.RUNNING);
                byte[] buffer = new byte[8192];
                for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.optString("uri", null), track.optString("title", null),
                                                   track.optString("description", null),
                                                   AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    items.add(item);
                }
                playlist = new Playlist(items);
                playlist.id = json.optString("id", null);
                playlist.title = json.optString("title", null);
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.category = json.optString("category", null);
                playlist.artwork = json.optString("artwork", null);
                playlist.folder = json.optString("folder", null);
                timestamp = json.getLong("timestamp");
                setState(CancelState.DONE);
            } catch (JSONException | IllegalArgumentException e) {
                e.printStackTrace();
                setState(CancelState.FAILED);
            }
        }

        /**
         * @return the playlist read by load.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        /**
         * Writes the playlist to the file, stamped with the current time.
         */
        public void save(Context context, String filename) throws IOException {
            setState(CancelState.STARTED);
            timestamp = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                                               .put("description", item.description).put("source", item.source.name())
                                               .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description)
                    .put("author", playlist.author).put("category", playlist.category).put("artwork", playlist.artwork)
                    .put("folder", playlist.folder).put("timestamp", timestamp).put("tracks", tracks);
            } catch (JSONException e) {
                throw new IOException(e);
            }
            setState(CancelState.RUNNING);
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            setState(CancelState.DONE);
        }
    }

    /**
     * Builds a playlist from a screen's four parallel arrays: track files, titles, descriptions
     * and types. Entries of type PODCAST (an RSS feed) and PLAYLIST (an m3u or pls playlist) are
     * fetched and expanded into their tracks.
     */
    public static class PlaylistExpander {

        public String storageKey;
        public String title;
        public String description;
        public String author;
        public String category;
        public String artwork;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Class name of the screen the playlist belongs to.
         */
        public String ownerClassName;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistStore.CancelState state;

        public PlaylistExpander(Context context) {
            ownerClassName = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.storageKey = id;
            this.title = title;
        }

        private void setState(PlaylistStore.CancelState newState) {
            if (state != PlaylistStore.CancelState.CANCELLED) {
                state = newState;
            }
        }

        public boolean isStarted() {
            return state == PlaylistStore.CancelState.STARTED;
        }

        public boolean isRunning() {
            return state == PlaylistStore.CancelState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistStore.CancelState.CANCELLED;
        }

        /**
         * Stops an expansion running on another thread.
         */
        public void cancel() {
            state = PlaylistStore.CancelState.CANCELLED;
        }

        /**
         * Adds the tracks of the given array resources; meant for arrays with no entry to expand.
         */
        public PlaylistExpander withTrackResources(Context context, int filesResId, int titlesResId,
                                                   int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                          resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds the tracks of the arrays, fetching the entries that need expanding. Blocks while
         * fetching; a failed fetch makes build return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            setState(PlaylistStore.CancelState.STARTED);
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.Source source = AudioItem.Source.valueOf(types[i]);
                    if (needsExpanding(source)) {
                        fetch(files[i], titles[i], descriptions[i], source);
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], source));
                    }
                }
                setState(PlaylistStore.CancelState.DONE);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                setState(PlaylistStore.CancelState.FAILED);
            }
            return this;
        }

        private void fetch(String url, String title, String description, AudioItem.Source source)
                throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
                }
                setState(PlaylistStore.CancelState.RUNNING);
                if (source == AudioItem.Source.PODCAST) {
                    readFeed(connection.getInputStream());
                } else {
                    readPlaylist(connection.getInputStream(), title, description);
                }
            } finally {
                connection.disconnect();
            }
        }

        /**
         * Adds an RSS feed's items that have an enclosure.
         */
        private void readFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            AudioItem item = null;
            String tag = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("item".equals(tag)) {
                        item = new AudioItem(null, null, null, AudioItem.Source.REMOTE);
                    } else if (item != null && "enclosure".equals(tag)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    }
                } else if (event == XmlPullParser.TEXT && item != null) {
                    if ("title".equals(tag)) {
                        item.title = parser.getText();
                    } else if ("description".equals(tag)) {
                        item.description = parser.getText();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(parser.getName()) && item != null) {
                        if (item.uri != null) {
                            items.add(item);
                        }
                        item = null;
                    }
                    tag = null;
                }
            }
        }

        /**
         * Adds the addresses of an m3u or pls playlist; an m3u #EXTINF line gives the next title.
         */
        private void readPlaylist(InputStream in, String title, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String trackTitle = title;
            for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                line = line.trim();
                String uri = line.matches("(?i)file\\d+=.*") ? line.substring(line.indexOf('=') + 1) : line;
                if (line.startsWith("#EXTINF")) {
                    trackTitle = line.substring(line.indexOf(',') + 1);
                } else if (!line.startsWith("#") && uri.contains("://")) {
                    items.add(new AudioItem(uri, trackTitle, description, AudioItem.Source.REMOTE));
                    trackTitle = title;
                }
            }
        }

        /**
         * @return the playlist, or null if expanding failed.
         */
        public Playlist build() {
            if (state == PlaylistStore.CancelState.FAILED) {
                return null;
            }
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(items));
            playlist.id = storageKey;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }
    }
}
