/*
 * Marks one key as downloaded in a named cache index and writes the index back, on a foreground
 * worker thread. It uses the map that AudioCacheService holds under the filename if there is one,
 * and otherwise loads it from the private file. That way an index the service is not holding can
 * still be updated. The broadcast echoes KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT back to the
 * receiver.
 */
package com.meldaria.app;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the active one (action SET_DOWNLOADED):
 * KEY becomes cached and DOWNLOADED at PATH in AUDIO_CACHE_FILENAME, which is then written. Reports
 * SAVED, CANCELLED or ERROR as a local broadcast.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "com.meldaria.app.extra.";
    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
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
        // A null intent or any other action is dropped without a broadcast.
        if (intent == null ||
                !"com.meldaria.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra(EXTRA + "KEY");
        final String path = intent.getStringExtra(EXTRA + "PATH");
        String result = "ERROR";
        if (cancelled) {
            result = "CANCELLED";
        } else {
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(filename);
                // A missing file makes load throw FileNotFoundException, which is caught below and
                // reported as ERROR. A map loaded here is not handed to AudioCacheService.
                if (map == null) map = AudioCacheMap.load(this, filename);
                // setPath runs first because it clears cached when the path changes; setting
                // cached afterwards leaves the entry cached at the new path. If the key was cached
                // at another path, that old file is deleted.
                map.setPath(key, path);
                map.setCached(key, true);
                // Notifies the map's status listener, which a map freshly loaded here doesn't
                // have.
                map.setStatus(key, CacheItem.Status.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent("com.meldaria.app.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA + "KEY", key);
        broadcast.putExtra(EXTRA + "PATH", path);
        // False when the request had no AUTOPLAY extra.
        broadcast.putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        broadcast.putExtra(EXTRA + "AUTOPLAY_INTENT", (Parcelable) intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
