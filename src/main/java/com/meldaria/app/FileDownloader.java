/*
 * Downloads one URI into a local file per intent, on the service's worker thread, and reports each
 * stage as a local broadcast. Every broadcast goes through send, which copies FROM_URI, TO_PATH
 * and AUDIO_CACHE_FILENAME from the request so a receiver can match it to its cache entry. Extras
 * for each stage are merged on top. An HTTP error status, a rejected content type, an IOException
 * or a destroy during the copy removes the partial file.
 */
package com.meldaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI over HTTP into TO_PATH for {@link AudioCacheService}, and reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR as local broadcasts.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "com.meldaria.app.extra.";
    /**
     * Set by onDestroy and checked before each read, so a destroy stops the copy within one
     * buffer.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        // TO_PATH must be present: new File with a null path throws NullPointerException here,
        // before DOWNLOADING is sent.
        final File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        send(intent, "DOWNLOADING");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            final int code = connection.getResponseCode();
            // Codes of 400 and up fail; the message then becomes ERROR_MESSAGE in the ERROR
            // broadcast.
            if (code >= 400) throw new IOException("HTTP " + code + " for " + fromUri);
            final String type = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Example: a Content-Type of text/HTML; charset=utf-8 is compared as text/html, so the
            // listed types must be lower case and have no parameters.
            if (type != null && unacceptable != null &&
                    unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("unacceptable content type " + type + " for " + fromUri);
            }
            // getContentLength gives -1 when the length is unknown, and that -1 is what goes out
            // as TOTAL_BYTES.
            final long total = connection.getContentLength();
            long bytes = 0;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[32768];
                // The cancel flag is tested before each read. The loop ends when read returns -1
                // at end of stream, and also on a read of 0 bytes.
                for (int n; !cancelled && (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    // One PROGRESS broadcast per read of up to 32768 bytes, carrying the running
                    // total written so far.
                    send(intent, "PROGRESS", new Intent().putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                            .putExtra(EXTRA + "TOTAL_BYTES", total));
                }
            }
            if (cancelled) {
                // Try-with-resources has already closed the output stream when this delete runs.
                file.delete();
                send(intent, "CANCELLED");
                return;
            }
            send(intent, "DOWNLOADED", new Intent()
                    .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                    .putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")));
        } catch (IOException e) {
            // Also runs when the output file was never opened; a false result from delete is
            // ignored.
            file.delete();
            send(intent, "ERROR", new Intent().putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage()));
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    private void send(Intent request, String broadcast, Intent... extras) {
        final Intent intent = new Intent("com.meldaria.app.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[]{"FROM_URI", "TO_PATH", "AUDIO_CACHE_FILENAME"}) {
            intent.putExtra(EXTRA + name, request.getStringExtra(EXTRA + name));
        }
        // putExtras copies every extra of each given intent over the common ones.
        for (Intent extra : extras) intent.putExtras(extra);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
