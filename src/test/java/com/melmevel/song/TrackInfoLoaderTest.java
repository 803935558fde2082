/*
 * Tests the background loaders that fetch stream status from a server's status page and read tags
 * from local files and assets. A local HttpServer answers with whatever page holds. Each test runs
 * a task, waits for it, then drains the main looper so the listener callbacks land in result,
 * errorText and errorCode. Tag metadata for files and assets is staged in
 * ShadowMediaMetadataRetriever before the loaders run.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLoaderTest {

    private HttpServer server;
    private String page;
    /**
     * Shared by both listeners; it holds a ShoutcastInfo or a TrackInfo, depending on which task
     * reported last.
     */
    private Object result;
    private String errorText;
    private int errorCode;

    private final InfoFetchTask.SongRequestListener songListener = new InfoFetchTask.SongRequestListener() {
        public void onSongInfo(ShoutcastInfo info) {
            result = info;
        }

        public void onRequestError(String htmlData, int htmlCode) {
            errorText = htmlData;
            errorCode = htmlCode;
        }
    };

    private final TrackInfoListener tagListener = new TrackInfoListener() {
        public void onTrackInfo(TrackInfo info) {
            result = info;
        }
    };

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress when the
        // URL is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only paths under /7.html are served, so the stream URL given to the task yields status
        // data only if the task requests this page rather than the stream itself.
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String fetch(String html) throws Exception {
        page = html;
        // result and errorCode are cleared so a test can tell whether this fetch reported
        // anything; errorText is returned as the listener last set it.
        result = null;
        errorCode = 0;
        run(new InfoFetchTask(songListener).execute("http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3"));
        return errorText;
    }

    private static void run(AsyncTask<?, ?, ?> task) throws Exception {
        // get blocks until the background work finishes, for up to 10 seconds. The listener is
        // called from onPostExecute on the main thread, so the main looper must be idled before
        // result or the error fields change.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        // The seven comma-separated fields map in order to current listeners 12, status 1, peak
        // 40, max 100, unique 9 and bitrate 128. Everything after the sixth comma, commas
        // included, becomes the title.
        fetch("<html><head></head><body>12,1,40,100,9,128,Band - Song, Part 2</body></html>");
        ShoutcastInfo info = (ShoutcastInfo) result;
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Band - Song, Part 2", info.getTitle());
    }

    @Test
    public void pagesWithoutAStatusLineAndFailedFetchesGiveErrors() throws Exception {
        assertEquals("<body>12,1,40</body>", fetch("<body>12,1,40</body>"));
        assertEquals(-3, errorCode);
        assertEquals("<body>x,1,40,100,9,128,Song</body>", fetch("<body>x,1,40,100,9,128,Song</body>"));
        assertEquals(-3, errorCode);
        // A page without body tags is rejected as well, and no info is delivered.
        fetch("12,1,40,100,9,128,Song");
        assertEquals(-3, errorCode);
        assertNull(result);
        // Once the server is stopped the connection fails, which reports -1 with error text naming
        // the exception instead of the page.
        server.stop(0);
        assertTrue(fetch("<body>1,1,1,1,1,1,Song</body>").contains("Exception"));
        assertEquals(-1, errorCode);
    }

    @Test
    public void fileTagsAreReadAndAnUnreadableFileGivesNull() throws Exception {
        String path = "/sdcard/Music/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new FileInfoLoader(tagListener).execute(path));
        LocalInfo info = (LocalInfo) result;
        assertEquals("Song Band Album 1999", info.title + " " + info.artist + " " + info.album + " " + info.year);

        // setDataSource on this path now throws, and the loader reports null, which overwrites the
        // LocalInfo left in result by the previous run.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/missing.mp3"), new IllegalArgumentException());
        run(new FileInfoLoader(tagListener).execute("/missing.mp3"));
        assertNull(result);
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        File file = File.createTempFile("song", ".mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 4);
        // The shadow matches metadata by data source, so the key uses the same descriptor, offset
        // 0 and length 4 that the asset carries.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 0, 4);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        run(new AssetInfoLoader(tagListener).execute(asset));
        LocalInfo info = (LocalInfo) result;
        assertEquals("Band", info.artist);
        assertEquals("1999", info.year);
        // Album was never staged, so it comes back null.
        assertNull(info.album);
    }
}
