package com.melmevel.song;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads FROM_URI to the file TO_PATH, one download at a time, and reports
 * DOWNLOADING, then DOWNLOADED, CANCELLED or ERROR through broadcasts that carry FROM_URI.
 * <br />
 * A CANCEL intent for the URI being downloaded stops it; it is handled in onStartCommand, as it
 * would otherwise wait behind the running download.
 */
public class FileDownloader extends IntentService {

    /**
     * Written on the worker thread and read on the main thread in onStartCommand.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    private void broadcast(String action, String fromUri, Intent extras) {
        Intent mIntent = new Intent("com.melmevel.song.FileDownloader.broadcast." + action);
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (extras != null) {
            mIntent.putExtras(extras);
        }
        mIntent.putExtra("com.melmevel.song.extra.FROM_URI", fromUri);
        sendBroadcast(mIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || intent.getAction() != null) {
            // CANCEL is handled in onStartCommand
            return;
        }
        final String fromUri = intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.melmevel.song.extra.TO_PATH");
        final String accept = intent.getStringExtra("com.melmevel.song.extra.ACCEPT_HEADER");
        final ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.melmevel.song.extra.UNACCEPTABLE_MIME_TYPES");
        final File file = new File(toPath);
        Intent paths = new Intent().putExtra("com.melmevel.song.extra.TO_PATH", toPath);
        cancelled = false;
        downloadingUri = fromUri;
        broadcast("DOWNLOADING", fromUri, paths);
        paths.putExtra("com.melmevel.song.extra.AUTOPLAY", intent.getBooleanExtra("com.melmevel.song.extra.AUTOPLAY", false));
        // Without OVERWRITE a file already at TO_PATH is kept and counts as the download.
        if (file.exists() && !intent.getBooleanExtra("com.melmevel.song.extra.OVERWRITE", false)) {
            downloadingUri = null;
            broadcast("DOWNLOADED", fromUri, paths);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException("Unacceptable content type " + type);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                file.delete();
                broadcast("CANCELLED", fromUri, null);
            } else {
                broadcast("DOWNLOADED", fromUri, paths);
            }
        } catch (IOException ex) {
            // A partial file is removed, so it is not taken for a download later.
            file.delete();
            broadcast("ERROR", fromUri, new Intent().putExtra("com.melmevel.song.extra.ERROR_MESSAGE", ex.getMessage()));
        } finally {
            downloadingUri = null;
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.melmevel.song.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            String fromUri = intent.getStringExtra("com.melmevel.song.extra.FROM_URI");
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
