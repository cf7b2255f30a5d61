/*
 * Loads a saved cache index off the main thread and hands it to AudioCacheService. Each intent
 * names a private file. AudioCacheMap.load parses that file, and the map is stored under the
 * filename unless the service was destroyed in the meantime. A local broadcast whose action ends
 * in the outcome is sent in every case except a null intent, and it carries back the filename and
 * the caller's MERGE_AND_DELETE flag.
 */
package com.meldaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into a new cache map, stores it with
 * {@link AudioCacheService#putCacheMap}, and reports LOADED, FILE_NOT_FOUND, CANCELLED or ERROR as
 * a local broadcast, with the MERGE_AND_DELETE flag it was given.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_FILENAME = "com.meldaria.app.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.meldaria.app.extra.MERGE_AND_DELETE";
    /**
     * Written on the main thread in onDestroy and read on the worker thread, hence volatile. It is
     * checked only after load returns, so a destroy during parsing lets the read finish but keeps
     * the map from being stored.
     */
    private volatile boolean cancelled;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Stays ERROR for any IOException other than FileNotFoundException, including a file that
        // holds no cache index.
        String result = "ERROR";
        try {
            final AudioCacheMap map = AudioCacheMap.load(this, filename);
            if (cancelled) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCacheMap(filename, map);
                result = "LOADED";
            }
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
        }
        final Intent broadcast = new Intent("com.meldaria.app.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed from the request, false when absent, so the receiver gets the flag back together
        // with the result.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
