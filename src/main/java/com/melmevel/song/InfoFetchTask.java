package com.melmevel.song;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Fetches the status page of a stream's server, http://host:port/7.html for the stream's uri, and
 * gives its ShoutcastInfo to the listener; when there is none, the text read and an error code.
 */
public class InfoFetchTask extends TrackInfoLoader<String> {

    /**
     * Called on the main thread with the stream's status, or with the text read and -1 when the
     * page could not be fetched, -3 when it holds no status line.
     */
    public interface SongRequestListener {

        void onSongInfo(ShoutcastInfo info);

        void onRequestError(String htmlData, int htmlCode);
    }

    private final SongRequestListener listener;
    private String htmlData;
    private int htmlCode;

    public InfoFetchTask(SongRequestListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        try {
            URL stream = new URL(uris[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // Shoutcast servers send the page to browsers only; other clients get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                htmlData = page.hasNext() ? page.next() : "";
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            htmlData = e.toString();
            htmlCode = -1;
            return null;
        }
        htmlCode = -3;
        return ShoutcastInfo.parse(htmlData);
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            listener.onSongInfo((ShoutcastInfo) info);
        } else {
            listener.onRequestError(htmlData, htmlCode);
        }
    }
}
