/*
 * Tests AudioCacheService against a local HTTP server on a free port, whose responses depend on
 * the path. The service hands each download to a FileDownloader IntentService by starting it.
 * runNext() builds whichever service the latest start names, runs its intent synchronously, then
 * idles the main looper so replies posted back reach the cache service. Outcomes are read from the
 * service's status getters, its files and the broadcasts it sent. A semaphore lets one path hold
 * its response open, so a cancel can arrive mid-download.
 */
package com.melmevel.song;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import com.melmevel.song.CacheItem.Status;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefix shared by every extra key the service reads and sends.
     */
    private static final String X = "com.melmevel.song.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Starts with no permits, so the slow path blocks until a test or tearDown releases it.
     */
    private final Semaphore release = new Semaphore(0);
    private HttpServer server;
    private String base;
    /**
     * Accept header of the latest request; written on the server thread.
     */
    private String accept;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // /error.mp3 fails, /page.mp3 is HTML, /slow.mp3 holds its rest until released.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            ex.getResponseHeaders().set("Content-Type", path.equals("/page.mp3") ? "text/html" : "audio/mpeg");
            // A length of 0 makes the server send the body in chunks, so the three bytes can be
            // flushed before the slow path blocks.
            ex.sendResponseHeaders(path.equals("/error.mp3") ? 500 : 200, 0);
            ex.getResponseBody().write("ID3".getBytes());
            // The client sees data before the block, so the download reaches DOWNLOADING while the
            // response is still open.
            ex.getResponseBody().flush();
            if (path.equals("/slow.mp3")) {
                release.acquireUninterruptibly();
            }
            ex.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees a handler still blocked on the slow path before the server stops.
        release.release();
        server.stop(0);
    }

    /** Runs the service the cache service started next, from its intent, and delivers its replies. */
    @SuppressWarnings("unchecked")
    private void runNext() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The class is loaded by the name in the intent, so any IntentService the cache service
        // starts can be run; a start must be pending.
        Robolectric.buildIntentService((Class<? extends IntentService>)
                Class.forName(intent.getComponent().getClassName()), intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitStatus(AudioCacheService acs, String uri, Status status) throws Exception {
        // Polls up to 500 times at 10 ms, about 5 seconds, idling the looper each time so status
        // updates posted from another thread are applied. The final assert reports the status
        // reached if it times out.
        for (int i = 0; i < 500 && acs.getStatus(uri) != status; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(status, acs.getStatus(uri));
    }

    private AudioCacheService downloaded(String uri) throws Exception {
        Intent download = new Intent("com.melmevel.song.AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", true);
        // The start command queues the FileDownloader start that runNext() then runs.
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class, download).create().startCommand(0, 1).get();
        runNext();
        return acs;
    }

    private List<Intent> sent(String action) {
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (("com.melmevel.song.AudioCache.broadcast." + action).equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    @Test
    public void downloadPutsTheTrackInTheCacheAndTellsSo() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService acs = downloaded(uri);
        // Downloads ask for audio content.
        assertEquals("audio/*", accept);
        assertTrue(acs.isCached(uri));
        // Three bytes, the length of the body the server writes.
        assertEquals(3, new File(acs.getFilePath(uri)).length());
        List<String> statuses = new ArrayList<>();
        for (Intent intent : sent("STATUS_CHANGE")) {
            statuses.add(intent.getStringExtra(X + "STATUS"));
        }
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", statuses.toString());
        assertEquals(uri, sent("DOWNLOADING").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(acs.getFilePath(uri), sent("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        assertTrue(sent("DOWNLOADED").get(0).getBooleanExtra(X + "AUTOPLAY", false));
    }

    @Test
    public void aCachedTrackIsNotDownloadedAgainWhileItsFileIsThere() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService acs = downloaded(uri);
        // With the file still present, the call succeeds without starting a download, and the
        // ALREADY_IN_CACHE broadcast carries autoplay true from the third argument.
        assertTrue(acs.download(uri, false, true));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Status.READY, acs.getStatus(uri));
        assertTrue(sent("ALREADY_IN_CACHE").get(0).getBooleanExtra(X + "AUTOPLAY", false));
        new File(acs.getFilePath(uri)).delete();
        // Once the file is gone, the same call starts a FileDownloader again and sends no second
        // ALREADY_IN_CACHE.
        assertTrue(acs.download(uri, false, false));
        assertEquals(1, sent("ALREADY_IN_CACHE").size());
        assertEquals(FileDownloader.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // Deleting a file that is gone just resets the record.
        assertTrue(acs.deleteCachedFile(uri));
        assertEquals(Status.READY, acs.getStatus(uri));
        assertTrue(sent("DELETED").isEmpty());
    }

    @Test
    public void aRunningDownloadIsCancelled() throws Exception {
        String uri = base + "/slow.mp3";
        AudioCacheService acs = Robolectric.buildService(AudioCacheService.class).create().get();
        acs.download(uri, false, false);
        // The download runs on a thread of its own, as in IntentService, so the cancel can reach it.
        Intent download = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        // The handler blocks until the semaphore is released, so it runs off the test thread.
        new Thread(() -> downloader.onHandleIntent(download)).start();
        awaitStatus(acs, uri, Status.DOWNLOADING);
        acs.cancelDownload(uri);
        // The cancel's own start is delivered as start id 2 while the first download is still
        // blocked.
        downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        release.release();
        awaitStatus(acs, uri, Status.CANCELLED);
        // The cancelled download leaves no partial file.
        assertFalse(new File(acs.getFilePath(uri)).exists());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService acs = downloaded(uri);
        String path = acs.getFilePath(uri);
        // The DELETE action is sent through onStartCommand, as an intent would be.
        acs.onStartCommand(new Intent("com.melmevel.song.AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri), 0, 2);
        // After a delete the record goes back to READY, and the DELETED broadcast names the
        // removed path.
        awaitStatus(acs, uri, Status.READY);
        assertEquals(path, sent("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(acs.isCached(uri));
    }

    @Test
    public void progressIsKeptWithTheCacheFileOfEachScreen() throws Exception {
        String uri = base + "/a.mp3";
        // The binder is a BinderWrapper whose reference gives the service instance.
        AudioCacheService acs = (AudioCacheService) ((BinderWrapper<?>) Robolectric
                .buildService(AudioCacheService.class).create().get().onBind(null)).reference.get();
        // Each setPendingFile queues starts that runNext() runs; switching files here queues two.
        acs.setPendingFile("Audio204201_cache.dat");
        runNext();
        acs.setProgress(uri, 90000);
        acs.setPendingFile("Audio204203_cache.dat");
        runNext();
        runNext();
        // Under the other screen's file the progress is 0; switching back restores 90000.
        assertEquals(0, acs.getItem(uri).progress);
        acs.setPendingFile("Audio204201_cache.dat");
        runNext();
        runNext();
        assertEquals(90000, acs.getItem(uri).progress);
    }

    @Test
    public void theCacheMapSurvivesARestart() throws Exception {
        String uri = base + "/a.mp3";
        ServiceController<AudioCacheService> first = Robolectric.buildService(AudioCacheService.class).create();
        first.get().setPendingFile("Audio204192_cache.dat");
        runNext();
        first.get().download(uri, false, false);
        runNext();
        String path = first.get().getFilePath(uri);
        first.destroy();
        // Runs the start the destroy queued, before a new instance loads the same file.
        runNext();
        AudioCacheService again = Robolectric.buildService(AudioCacheService.class).create().get();
        again.setPendingFile("Audio204192_cache.dat");
        runNext();
        assertTrue(again.isCached(uri));
        assertEquals(path, again.getFilePath(uri));
        // The reloaded record keeps the path and DOWNLOADED status from before the restart.
        assertEquals(Status.DOWNLOADED, again.getStatus(uri));
    }

    @Test
    public void aFailedOrRefusedDownloadIsAnErrorAndLeavesNoFile() throws Exception {
        // A 500 status and an HTML content type both end in ERROR.
        for (String uri : new String[] {base + "/error.mp3", base + "/page.mp3"}) {
            AudioCacheService acs = downloaded(uri);
            assertEquals(Status.ERROR, acs.getStatus(uri));
            assertFalse(new File(acs.getFilePath(uri)).exists());
            Intent error = sent("ERROR").get(sent("ERROR").size() - 1);
            // The ERROR broadcast names the failed URI and has a non-empty message.
            assertEquals(uri, error.getStringExtra(X + "FILE"));
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").length() > 0);
        }
        // The first error, from the 500 response, mentions the status code.
        assertTrue(sent("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("500"));
    }

    @Test
    public void withoutStorageNothingIsDownloadedOrDeleted() throws Exception {
        String uri = base + "/a.mp3";
        AudioCacheService acs = downloaded(uri);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // With storage removed, download and delete both return false and start nothing, and the
        // cached file stays.
        assertFalse(acs.download(base + "/b.mp3", false, false));
        assertFalse(acs.deleteCachedFile(uri));
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(new File(acs.getFilePath(uri)).exists());
    }
}
