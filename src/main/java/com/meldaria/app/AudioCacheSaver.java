/*
 * Writes an in-memory cache map to disk on a foreground worker thread. The map is looked up by
 * filename in AudioCacheService, so it must be stored there before the intent is handled; a map
 * that is absent yields ERROR. The outcome goes out as a local broadcast whose action ends in
 * SAVED, CANCELLED or ERROR, with the filename carried back.
 */
package com.meldaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that {@link AudioCacheService} stored under FILENAME to the app's private
 * file of that name, and reports SAVED, CANCELLED or ERROR as a local broadcast.
 */
public class AudioCacheSaver extends IntentService {
    private static final String EXTRA_FILENAME = "com.meldaria.app.extra.FILENAME";
    private volatile boolean cancelled;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        // A service started with startForegroundService has to call startForeground soon after it
        // starts. Doing it here means it runs once per instance, before any intent is handled.
        super.onCreate();
        // Started with startForegroundService.
        startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(this,
                AudioCacheService.AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sdcard).build());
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
        final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "ERROR";
        // Cancellation is checked only before the write; once save has started it runs to the end.
        if (cancelled) {
            result = "CANCELLED";
        } else if (map != null) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.meldaria.app.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
