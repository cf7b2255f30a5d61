/*
 * Holds one cache entry's state in volatile fields so that other threads see writes. A new item
 * has an empty path, cached false, status READY and progress 0.
 */
package com.meldaria.app;

/**
 * One entry of the audio cache: where its file is, whether it is cached, its status and its
 * download progress.
 */
public class CacheItem {
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public volatile String path = "";
    public volatile boolean cached;
    public volatile Status status = Status.READY;
    public volatile int progress;

    /**
     * The item for a key that the cache lacks.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
