/*
 * IntentService runs onHandleIntent on one worker thread, one queued intent at a time, while
 * onStartCommand runs on the main thread. That is how a CANCEL reaches the download in progress at
 * once. currentUri and cancelled are shared between the two threads, hence volatile. The worker
 * sets them at the start of each download, and the copy loop reads cancelled on every chunk.
 * Broadcast actions are the class's broadcast prefix plus DOWNLOADING, DOWNLOADED, CANCELLED or
 * ERROR.
 */
package com.evlanex.suarapikatayamhutan;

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
import java.util.Locale;

/**
 * Downloads FROM_URI over HTTP to the file TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING when it starts, then DOWNLOADED, CANCELLED, or ERROR with ERROR_MESSAGE; every
 * broadcast echoes FROM_URI, TO_PATH and AUTOPLAY. The request sends ACCEPT_HEADER as its Accept
 * header, and an answer whose content type is in UNACCEPTABLE_MIME_TYPES is refused. A download
 * that does not finish leaves no file behind.
 */
public class FileDownloader extends IntentService {

    /**
     * ACCEPT_HEADER and UNACCEPTABLE_MIME_TYPES have no constants and are read with literal keys
     * in onHandleIntent.
     */
    private static final String CANCEL_ACTION = "com.evlanex.suarapikatayamhutan.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.evlanex.suarapikatayamhutan.extra.FROM_URI";
    private static final String EXTRA_TO_PATH = "com.evlanex.suarapikatayamhutan.extra.TO_PATH";
    private static final String EXTRA_AUTOPLAY = "com.evlanex.suarapikatayamhutan.extra.AUTOPLAY";

    /** The URI being downloaded, null between downloads. */
    private volatile String currentUri;
    /** Set by a CANCEL for currentUri; the copy loop stops at its next chunk. */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL runs here, on the main thread, because onHandleIntent is busy with the download it
     * stops. It is still passed on, so the service stops itself once the queue is empty; when its
     * turn comes, onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && CANCEL_ACTION.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            // A CANCEL for a URI that is only queued, not downloading, does nothing, and that URI
            // is still downloaded when its turn comes.
            if (uri != null && uri.equals(currentUri)) {
                cancelled = true;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || CANCEL_ACTION.equals(intent.getAction())) {
            return;
        }
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
        String accept = intent.getStringExtra("com.evlanex.suarapikatayamhutan.extra.ACCEPT_HEADER");
        ArrayList<String> refused = intent.getStringArrayListExtra("com.evlanex.suarapikatayamhutan.extra.UNACCEPTABLE_MIME_TYPES");

        // Cleared before currentUri is set, so a cancel aimed at an earlier download cannot stop
        // this one.
        cancelled = false;
        currentUri = uri;
        // DOWNLOADING goes out even for an invalid request; ERROR then follows.
        broadcast("DOWNLOADING", uri, path, autoPlay, null);
        File file = path != null ? new File(path) : null;
        HttpURLConnection connection = null;
        try {
            // A null or empty URI or path ends as ERROR with "Nothing to download".
            if (uri == null || uri.length() == 0 || file == null || path.length() == 0) {
                throw new IOException("Nothing to download");
            }
            // A non-HTTP URL fails the cast with a ClassCastException, which is caught as a
            // RuntimeException and reported as ERROR.
            connection = (HttpURLConnection) new URL(uri).openConnection();
            // 15 s to connect and 30 s between reads; a timeout surfaces as an IOException.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null && accept.length() > 0) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 counts; any other code, 206 included, becomes ERROR.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
            }
            String type = connection.getContentType();
            if (type != null && refused != null) {
                // Parameters are cut and case ignored, e.g. "Audio/MPEG; charset=x" becomes
                // "audio/mpeg" and matches a refused "audio/mpeg".
                String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String unacceptable : refused) {
                    if (mimeType.equals(unacceptable.toLowerCase(Locale.US))) {
                        throw new IOException("Unacceptable content type " + mimeType + ": " + uri);
                    }
                }
            }
            File parent = file.getParentFile();
            if (parent != null) {
                // The mkdirs result is not checked; if the folder is missing, FileOutputStream
                // fails and the download ends as ERROR.
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each 8192-byte read, so a cancel takes effect only
                // after a blocked read returns.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }
            if (cancelled) {
                // The partly written file is deleted, so a cancel leaves no file at path.
                file.delete();
                broadcast("CANCELLED", uri, path, autoPlay, null);
            } else {
                broadcast("DOWNLOADED", uri, path, autoPlay, null);
            }
        } catch (IOException | RuntimeException e) {
            if (file != null) {
                // Any file at path is deleted, including one left by an earlier download.
                file.delete();
            }
            // Exceptions without a message, e.g. a bare NullPointerException, are reported by
            // their toString.
            String message = e.getMessage() != null ? e.getMessage() : e.toString();
            broadcast("ERROR", uri, path, autoPlay, message);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared in finally so a CANCEL arriving after the download ends matches nothing.
            currentUri = null;
        }
    }

    private void broadcast(String name, String uri, String path, boolean autoPlay, String errorMessage) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.evlanex.suarapikatayamhutan.FileDownloader.broadcast." + name);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, uri);
        broadcast.putExtra(EXTRA_TO_PATH, path);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoPlay);
        if (errorMessage != null) {
            broadcast.putExtra("com.evlanex.suarapikatayamhutan.extra.ERROR_MESSAGE", errorMessage);
        }
        sendBroadcast(broadcast);
    }
}
