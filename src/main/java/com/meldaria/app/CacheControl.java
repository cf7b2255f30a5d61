/*
 * Declares the listener that AudioCacheMap calls with the entry's key whenever an entry's status
 * is set.
 */
package com.meldaria.app;

/**
 * Control of the audio cache, implemented by {@link AudioCacheService}.
 */
public interface CacheControl {

    /**
     * Told of each status change of a cache entry.
     */
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.Status status);
    }
}
