/*
 * Keeps the audio cache index in a ConcurrentHashMap keyed by source URI string, so services and
 * UI threads can read and update entries at the same time. Writers go through itemFor, which
 * creates an entry atomically on first use; readers go through getItem, which never returns null
 * and never inserts. Changing a cached entry's path or merging another map can leave a file
 * unreferenced, and delete removes it with FileDeleteTask and reports to deleteCallback. save and
 * load convert the map to and from a JSON object holding path, cached and status per key; progress
 * is not stored.
 */
package com.meldaria.app;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache index: a map from a key (the source URI) to its {@link CacheItem}. A cached
 * file that the map stops referring to is deleted off the main thread, and the deletion is
 * reported through {@link #deleteCallback}. The map is stored as JSON in the app's private files.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleted(String key, String file, boolean ok);
    }

    /**
     * One shared instance, built with capacity 0 and no delete callback.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * notifyStatus copies this into a local before the null check, so a listener cleared from
     * another thread can't turn null between the check and the call.
     */
    public volatile CacheControl.StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final ConcurrentHashMap<String, CacheItem> items;

    public AudioCacheMap(int initialCapacity, DeleteCallback deleteCallback) {
        this.items = new ConcurrentHashMap<String, CacheItem>(initialCapacity);
        this.deleteCallback = deleteCallback;
    }

    public boolean containsKey(String key) {
        // ConcurrentHashMap throws on a null key, so null is answered with false here instead of
        // being passed on.
        return key != null && items.containsKey(key);
    }

    public CacheItem getItem(String key) {
        final CacheItem item = key != null ? items.get(key) : null;
        // A missing or null key gets a fresh blank item that is not stored, so reading never adds
        // entries and changes made to that returned item are lost.
        return item != null ? item : CacheItem.empty();
    }

    private CacheItem itemFor(String key) {
        final CacheItem item = new CacheItem();
        // putIfAbsent makes creation atomic: when two threads race on one key, both get the item
        // that went in first. Unlike the readers, the setters that use this need a non-null key.
        final CacheItem existing = items.putIfAbsent(key, item);
        return existing != null ? existing : item;
    }

    public boolean isCached(String key) {
        return getItem(key).cached;
    }

    public void setCached(String key, boolean cached) {
        itemFor(key).cached = cached;
    }

    /**
     * @return the entry's path, empty for a key the map lacks
     */
    public String getPath(String key) {
        return getItem(key).path;
    }

    /**
     * Gives the entry another path. A cached entry's old file is deleted and the entry is no
     * longer cached.
     */
    public void setPath(String key, String path) {
        final CacheItem item = itemFor(key);
        final String oldPath = item.path;
        item.path = path;
        // The old file goes only when the entry was cached, had a non-empty path and the path
        // really changes. Example: cached at /a, then setPath to /b clears cached and deletes /a;
        // setting /a again keeps both the file and the flag.
        if (item.cached && oldPath.length() > 0 && !oldPath.equals(path)) {
            item.cached = false;
            delete(key, oldPath);
        }
    }

    /**
     * @return a path in the cache directory, named after the URI's last segment, that no other
     * entry uses
     */
    public String createPath(String key) {
        // Example: a key whose path ends in song.mp3 gives song.mp3 in the cache folder. If
        // another key already uses that path, the loop tries 1_song.mp3, then 2_song.mp3, until
        // one is free.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        String path = new File(getDirectory(), name).getPath();
        for (int i = 1; isUsedByOther(key, path); i++) {
            path = new File(getDirectory(), i + "_" + name).getPath();
        }
        return path;
    }

    /**
     * Skips the key's own entry, so a key can be given back its current path. Each candidate name
     * costs one pass over the whole map.
     */
    private boolean isUsedByOther(String key, String path) {
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            if (!entry.getKey().equals(key) && entry.getValue().path.equals(path)) return true;
        }
        return false;
    }

    public String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * @return the cache folder on external storage
     */
    public String getDirectory() {
        // Built on every call from external storage, unlike the index itself, which lives in the
        // app's private files.
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getPath();
    }

    public void setStatus(String key, CacheItem.Status status) {
        itemFor(key).status = status;
        // The field is written before the listener is called, on the calling thread.
        notifyStatus(key, status);
    }

    public void setProgress(String key, int progress) {
        // Progress changes tell no listener and are not written by save.
        itemFor(key).progress = progress;
    }

    /**
     * Both fields are written before the single notification, so a listener that reads the item
     * sees the new progress with the new status.
     */
    public void setProgressAndStatus(String key, int progress, CacheItem.Status status) {
        final CacheItem item = itemFor(key);
        item.progress = progress;
        item.status = status;
        notifyStatus(key, status);
    }

    private void notifyStatus(String key, CacheItem.Status status) {
        final CacheControl.StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    /**
     * Takes over the other map's entries that this one lacks or has not cached. Where both have
     * cached a key in different files, this map's file is kept and the other one deleted.
     */
    public void merge(AudioCacheMap other) {
        // Items are taken over by reference, so both maps share those CacheItem objects
        // afterwards. Example: this map has K cached at /a and the other has K cached at /b; /b is
        // deleted and /a kept. If this map's K were not cached, the other's item replaces it and
        // no file is deleted.
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            final CacheItem mine = items.get(entry.getKey());
            final CacheItem theirs = entry.getValue();
            if (mine == null || !mine.cached) {
                items.put(entry.getKey(), theirs);
            } else if (theirs.cached && !theirs.path.equals(mine.path)) {
                delete(entry.getKey(), theirs.path);
            }
        }
    }

    private void delete(final String key, final String path) {
        // A missing file is skipped silently, so deleteCallback fires only for files that existed
        // at this check.
        if (!new File(path).exists()) return;
        // The callback is run from FileDeleteTask's onPostExecute, on the main thread, after the
        // delete attempt.
        new FileDeleteTask(new FileDeleteTask.Callback() {
            @Override
            public void onComplete(boolean ok) {
                final DeleteCallback callback = deleteCallback;
                if (callback != null) callback.onDeleted(key, path, ok);
            }
        }).execute(path);
    }

    /**
     * Writes the map to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces whatever the file held before.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            final JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                final CacheItem item = entry.getValue();
                // Progress is not written, so every entry of a loaded map starts at 0.
                json.put(entry.getKey(), new JSONObject().put("path", item.path)
                        .put("cached", item.cached).put("status", item.status.name()));
            }
            out.write(json.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            // JSON failures are wrapped so callers handle a single IOException type.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the app's private file of that name.
     * @throws java.io.FileNotFoundException when the file is missing
     * @throws IOException when it can't be read or holds no cache index
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            // The \A delimiter makes next() return the whole stream as one token. An empty file
            // gives an empty string, which JSONObject rejects with JSONException.
            final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
            final JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
            // A loaded map starts with no delete callback and no status listener, so files it
            // drops are still deleted but nobody is told until the caller sets them.
            final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                final JSONObject entry = json.getJSONObject(key);
                final CacheItem item = new CacheItem();
                item.path = entry.getString("path");
                item.cached = entry.getBoolean("cached");
                // valueOf throws IllegalArgumentException for an unknown status name, which the
                // catch below turns into an IOException, the same as malformed JSON.
                item.status = CacheItem.Status.valueOf(entry.getString("status"));
                map.items.put(key, item);
            }
            return map;
        } catch (JSONException | IllegalArgumentException e) {
            // FileNotFoundException from openFileInput is not caught here and reaches the caller
            // unchanged.
            throw new IOException(filename + " holds no cache index", e);
        }
    }
}
