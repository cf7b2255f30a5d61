/*
 * Keeps an in-memory map of audio download entries, runs downloads through FileDownloader, and
 * saves and loads whole maps through the AudioCacheSaver and AudioCacheLoader services. Commands
 * arrive as intents in onStartCommand or as direct calls from bound clients, and results come back
 * as local broadcasts caught by four inner receivers that onCreate registers and onDestroy
 * unregisters. The shared state is the active map `cache` with its file name `currentFile`, a
 * static registry of maps keyed by file name, the set of download keys in flight, and a counter of
 * foreground holds. Each status change stamps lastChangeTime, and saveIfChanged compares that
 * stamp with lastSaveTime; it runs when the last foreground hold is released and again on destroy.
 */
package com.meldaria.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheControl getters and setters below all delegate to the active map, and return a neutral
 * default or do nothing while `cache` is null, which is the case after onDestroy.
 */
public class AudioCacheService extends Service implements CacheControl {
    /**
     * Used both to create the notification channel in onCreate on API 26 and later and to build
     * the download notification, so the two must match.
     */
    static final String AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Name of the private SharedPreferences file that holds the "notfound_" flags written by
     * setNotFound.
     */
    private static final String PREF_NAME = "AudioCacheService";
    /**
     * Static, so it outlives any one service instance. A map registered before a destroy is still
     * returned by getCacheMap after the service is recreated in the same process. It is created
     * lazily in putCacheMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * File name of the active map. It is the default target for SAVE_CACHE and LOAD_CACHE, and
     * enqueueDownload stamps it on each download so the receivers can tell whether a broadcast
     * belongs to the active map.
     */
    String currentFile = "";
    LocalBroadcastManager localBroadcastManager;
    AudioCacheMap cache;
    /**
     * Keys of downloads currently tracked. The receivers set it back to null once the last key is
     * removed, so every reader checks it for null first.
     */
    private Set<String> downloadingFiles;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Optional second listener that receives each status change after the broadcast has been sent,
     * when it is non-null.
     */
    private CacheControl.StatusListener listener;
    /**
     * Millisecond stamps, both starting at 0: the map counts as unsaved only when a change is
     * newer than the last confirmed save. For example, a change at 5000 after a save at 4000 is
     * unsaved.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /**
     * Name of the save in flight. A second save for the same name is dropped until the saver
     * receiver clears this to "".
     */
    private String savingFile;
    /**
     * Name of the load in flight. It works like savingFile and is cleared by the loader receiver.
     */
    private String loadingFile;
    /**
     * Number of foreground holds still open. Each showForegroundNotification adds one, each
     * release subtracts one, and foreground stops only when it reaches zero.
     */
    private int foregroundCount;
    /**
     * A load that waits for the current save to end. Each outcome of the save (SAVED, CANCELLED or
     * ERROR) starts it and then clears it.
     */
    private String pendingLoadFile = "";
    /**
     * Writes "notfound_" + filename = true with apply(), which writes to disk asynchronously. A
     * null or empty name writes nothing.
     */
    private static void setNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();
                if (edit != null) {
                    edit.putBoolean("notfound_" + filename, true);
                    edit.apply();
                }
            }
        }
    }
    /**
     * Given to each AudioCacheMap created here. It turns the map's delete result into a DELETED
     * broadcast, or into an ERROR broadcast whose localized message names the file.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleted(String key, String file, boolean ok) {
            if (ok) notifyDeleted(key, file);
            else notifyErrorFor(key, getString(R.string.unable_to_delete_file, file));
        }
    };
    /**
     * Attached to the active map. It marks the map dirty, broadcasts STATUS_CHANGE with the enum
     * name of the status and the file, and then forwards the change.
     */
    private CacheControl.StatusListener statusListener = new CacheControl.StatusListener() {
        @Override
        public void onStatusChanged(String file, CacheItem.Status status) {
            // This stamp is what makes hasUnsavedChanges true, so every status change leads to a
            // save at the next saveIfChanged.
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.meldaria.app.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.meldaria.app.extra.STATUS", status.name());
            intent.putExtra("com.meldaria.app.extra.FILE", file);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) listener.onStatusChanged(file, status);
        }
    };
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Saves the active map under currentFile only when it is dirty. startSave drops the request
     * while currentFile is still empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFile, cache);
        }
    }
    /**
     * Saves without the dirty check, under the given name, which may differ from currentFile.
     */
    void saveCache(String filename) {
        startSave(filename, cache);
    }
    /**
     * The intent carries only the file name, so the map is first published in the static registry,
     * where getCacheMap(filename) returns it while the save runs. ContextCompat starts the saver
     * as a foreground service on API 26 and later and as a plain service below that. Starting a
     * save under another name replaces savingFile, so the saver receiver then ignores the earlier
     * save's result.
     */
    private void startSave(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null) {
            if (!filename.equals(this.savingFile)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                putCacheMap(filename, cache);
                intent.putExtra("com.meldaria.app.extra.FILENAME", filename);
                savingFile = filename;
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Drops a repeat request for the load already in flight. Starting the load it was holding also
     * clears pendingLoadFile, so the saver receiver does not start it a second time.
     */
    void startLoad(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFile)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.meldaria.app.extra.FILENAME", filename);
                loadingFile = filename;
                startService(intent);
                if (filename.equals(pendingLoadFile)) pendingLoadFile = "";
            }
        }
    }
    /**
     * A null map removes the entry for the name, and an empty or null name is ignored. These
     * checks keep null keys and null values out of the ConcurrentHashMap, which rejects both.
     */
    public static void putCacheMap(String file, AudioCacheMap map) {
        if (file != null && file.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(file, map);
                } else {
                    cacheMaps.remove(file);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, for an unknown name, and before anything has been
     * registered.
     */
    public static AudioCacheMap getCacheMap(String file) {
        return file != null && file.length() > 0 && cacheMaps != null ? cacheMaps.get(file) : null;
    }
    /**
     * With no registered map for the name, a fresh empty map is wired to this service, registered
     * and filled by a load. When LOADED for that name arrives, the loader receiver calls
     * switchCache(filename, true) again and this time finds the registered map. An existing map
     * instead gets its callbacks pointed at this instance and becomes active.
     */
    void switchCache(String filename, boolean delete) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
            cache.statusListener = statusListener;
            putCacheMap(filename, cache);
            startLoad(filename);
        } else {
            map.deleteCallback = deleteListener;
            map.statusListener = statusListener;
            // With delete set, merge is called on the registered map with the outgoing active map
            // as its argument, before the registered map replaces it. The map != cache check skips
            // merging a map with itself.
            if (delete && cache != null && map != cache) {
                map.merge(cache);
            }
            cache = map;
        }
        currentFile = filename;
    }
    /**
     * Because this is a set, queuing the same key twice tracks it only once.
     */
    private void markDownloading(String file) {
        if (downloadingFiles == null) {
            downloadingFiles = new ArraySet<>();
        }
        downloadingFiles.add(file);
    }
    boolean isDownloading(String file) {
        return downloadingFiles != null && file != null && downloadingFiles.contains(file);
    }
    /**
     * A plain download, with no overwrite, no autoplay and no autoplay intent.
     */
    public boolean download(String fromUri) {
        return enqueueDownload(fromUri, false, false, null);
    }
    /**
     * Built once and reused. PROGRESS updates change its text and bar in place, and
     * enqueueDownload resets the text to "" before showing it again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns true at once for a key already tracked, without taking a foreground hold. Otherwise
     * it returns false for a missing map, an empty URI or unwritable storage, and true when the
     * cached file already exists or when a download has been started.
     */
    public boolean enqueueDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent) {
        if (isDownloading(fromUri)) {
            return true;
        } else {
            // Foreground starts before any check. foregroundCount counts these calls, each
            // finished, cancelled or failed tracked download lowers it, as does a call that
            // queues no download, and foreground stops at zero.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            // This early exit gives back the hold just taken by showForegroundNotification.
            if (cache == null || fromUri == null || fromUri.length() <= 0) {
                hideForegroundNotification();
                return false;
            }
            // An entry that is marked cached but whose file has vanished falls through and is
            // downloaded again. With overwrite set, this check is skipped.
            if (!overwrite && cache.isCached(fromUri)) {
                String sourcePath = cache.getPath(fromUri);
                if (new File(sourcePath).exists()) {
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    notifyAlreadyInCache(fromUri, sourcePath);
                    hideForegroundNotification();
                    return true;
                }
            }
            // When Storage reports that storage is not writable, nothing is queued and the hold is
            // released below.
            if (Storage.isWritable()) {
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                // The result of mkdirs is ignored, and a directory that already exists is fine.
                new File(cache.getDirectory()).mkdirs();
                // The created path is stored in the entry before the intent is built, so the
                // TO_PATH sent to the downloader is the same path the map holds.
                String path = cache.createPath(fromUri);
                cache.setPath(fromUri, path);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.meldaria.app.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.meldaria.app.extra.TO_PATH", cache.getPath(fromUri));
                downloaderIntent.putExtra("com.meldaria.app.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.meldaria.app.extra.AUTOPLAY", autoplay);
                // Stamping the active map's name lets FileDownloaderReceiver decide later whether
                // the result belongs to the map that was active when the download was queued.
                downloaderIntent.putExtra("com.meldaria.app.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloaderIntent.putExtra("com.meldaria.app.extra.TIMESTAMP", System.currentTimeMillis());
                if (intent != null) downloaderIntent.putExtra("com.meldaria.app.extra.AUTOPLAY_INTENT", intent);
                downloaderIntent.putExtra("com.meldaria.app.extra.OVERWRITE", false);
                // Lists text/html as a response type the downloader must not accept.
                ArrayList<String> badMime = new ArrayList<String>();
                badMime.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.meldaria.app.extra.UNACCEPTABLE_MIME_TYPES", badMime);
                startService(downloaderIntent);
                // The key is tracked only after the downloader starts. The hold taken for this
                // call is released by the DOWNLOADED, CANCELLED or ERROR broadcast for this key.
                markDownloading(fromUri);
                return true;
            }
            hideForegroundNotification();
            return false;
        }
    }
    /**
     * Every call is paired with one decrement. startForeground is called each time with the same
     * id, so the shown notification is replaced rather than added.
     */
    private void showForegroundNotification(Notification notification) {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * The count is floored at 0. At zero the map is saved if dirty and the notification is removed
     * (true). For example, with two downloads queued the count is 2; the first result leaves 1 and
     * the service stays in the foreground, and the second reaches 0, saves and stops.
     */
    private void hideForegroundNotification() {
        foregroundCount--;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * Returns true once the map, name, storage and cached-flag checks pass, even when the entry
     * has no path and nothing is done. An existing file is deleted by a FileDeleteTask, and the
     * entry is marked uncached and READY only when that task succeeds. A file that is already
     * missing is marked at once, without a DELETED broadcast.
     */
    public boolean deleteCachedFile(String filename) {
        if (cache != null && filename != null && filename.length() > 0 && Storage.isWritable() && cache.isCached(filename)) {
            String path = cache.getPath(filename);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public void onComplete(boolean ok) {
                            if (ok) {
                                cache.setCached(filename, false);
                                cache.setStatus(filename, CacheItem.Status.READY);
                                notifyDeleted(filename, path);
                            } else {
                                notifyErrorFor(filename, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    cache.setCached(filename, false);
                    cache.setStatus(filename, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }
    public String getCacheDirectory() {
        return cache != null ? cache.getDirectory() : "";
    }
    /**
     * With no active map, callers get CacheItem.empty() rather than null.
     */
    public CacheItem getCacheItem(String key) {
        return cache != null ? cache.getItem(key) : CacheItem.empty();
    }
    public boolean hasEntry(String key) {
        return cache != null ? cache.containsKey(key) : false;
    }
    public boolean isInCache(String file) {
        return cache != null ? cache.isCached(file) : false;
    }
    public void setCached(String file, boolean cached) {
        if (cache != null) {
            cache.setCached(file, cached);
        }
    }
    public void setProgress(String file, int progress) {
        if (cache != null) {
            cache.setProgress(file, progress);
        }
    }
    public void setStatus(String file, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(file, status);
        }
    }
    public void setProgressStatus(String file, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(file, progress, status);
        }
    }
    public String getFilePath(String file) {
        return cache != null ? cache.getPath(file) : "";
    }
    public String getFileName(String file) {
        return cache != null ? cache.getFileName(file) : "";
    }
    /**
     * Capacity given to every AudioCacheMap this service creates.
     */
    static int getDefaultCapacity() {
        return 1024;
    }
    /**
     * Instance field initializers run before the constructor body, so deleteListener is already
     * set here. The status listener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
        // Notification channels exist only on API 26 and later. This one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(AUDIO_MANAGER_NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A missing map, or the shared EMPTY instance, is replaced with a fresh map before the
        // status listener is attached.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), deleteListener);
        }
        cache.statusListener = statusListener;
        // Each receiver is registered only while its field is null. onDestroy nulls the fields, so
        // a later onCreate registers new receivers. All four listen on the local broadcast manager
        // with CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter.addAction("com.meldaria.app.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.meldaria.app.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.meldaria.app.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.meldaria.app.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.meldaria.app.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter.addAction("com.meldaria.app.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.meldaria.app.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.meldaria.app.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Clearing the name when the receiver is registered means no stale save name
                // blocks the first save. The loader below is handled the same way.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter.addAction("com.meldaria.app.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.meldaria.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.meldaria.app.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.meldaria.app.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter.addAction("com.meldaria.app.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.meldaria.app.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.meldaria.app.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }
    /**
     * Dispatches on the action; unknown actions and SET_ITEM do nothing. START_NOT_STICKY tells
     * the system not to recreate the service after killing it unless new intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.meldaria.app.AudioCache.action.START")) {
            // starting the service is all this action does
        } else if (action.equals("com.meldaria.app.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
            // An empty name falls back to currentFile. If both are empty, startSave drops the
            // request.
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.meldaria.app.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save runs only when the map is dirty.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.meldaria.app.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }
            startLoad(filename);
        } else if (action.equals("com.meldaria.app.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.meldaria.app.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.meldaria.app.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.meldaria.app.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.meldaria.app.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra ("com.meldaria.app.extra.AUTOPLAY_INTENT");
            // The result is ignored; enqueueDownload takes and releases its own foreground hold.
            enqueueDownload(fromUri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.meldaria.app.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.meldaria.app.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        return START_NOT_STICKY;
    }
    /**
     * Order matters: saveIfChanged must run while `cache` is still set, because startSave ignores
     * a null map. After that, the listeners are detached so that a map still held in the static
     * registry no longer calls into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    /**
     * Each bind returns a new LocalBinder wrapping this service. Returning true from onUnbind
     * makes the system call onRebind when clients bind again.
     */
    @Override
    public IBinder onBind(Intent i) {
        return new LocalBinder<>(this);
    }
    @Override
    public boolean onUnbind(Intent i) {
        return true;
    }
    /**
     * The notify methods each send one local broadcast under an AudioCache action with
     * CATEGORY_DEFAULT, for listeners in the same process.
     */
    void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldaria.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldaria.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FROM_URI", fromUri);
        intent.putExtra("com.meldaria.app.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sends an empty FILE and no ERROR_MESSAGE, unlike notifyErrorFor.
     */
    void notifyError() {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    void notifyErrorFor(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.meldaria.app.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.meldaria.app.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.meldaria.app.extra.FILE", file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Reacts only to results that name the save in flight, so results for a replaced or earlier
     * save are ignored. Every outcome clears savingFile and starts a waiting load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            String action = intent.getAction();
            if("com.meldaria.app.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until the next status
                    // change. CANCELLED and ERROR leave it unchanged, so the map stays dirty and
                    // the next saveIfChanged tries again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.meldaria.app.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.meldaria.app.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.meldaria.app.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    notifyCancelled(filename);
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            } else if("com.meldaria.app.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                if(filename != null && filename.equals(savingFile)) {
                    notifyError();
                    savingFile = "";
                    if(pendingLoadFile != null && pendingLoadFile.length() > 0) {
                        startLoad(pendingLoadFile);
                        pendingLoadFile = "";
                    }
                }
            }
        }
    }
    /**
     * Handles results for downloads that the updater records in a map other than the active one.
     * SAVED fires the autoplay intent, broadcasts DOWNLOADED and, for a tracked key, releases one
     * hold. CANCELLED and ERROR only release the hold of a tracked key, and send no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldaria.app.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.meldaria.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.meldaria.app.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.meldaria.app.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.meldaria.app.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                // A PendingIntent that has been cancelled throws here, and that
                                // case is skipped without a message.
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                // Setting the set back to null when it is empty matches the null
                                // checks in isDownloading and markDownloading, which rebuilds the
                                // set.
                                downloadingFiles = null;
                            }
                        }
                        // The hold is released only for tracked keys, so the count drops once per
                        // download this instance queued.
                        notifyDownloaded(key, path);
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        notifyDownloaded(key, path);
                    }
                }
            } else if ("com.meldaria.app.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.meldaria.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.meldaria.app.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.meldaria.app.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (downloadingFiles != null) {
                            downloadingFiles.remove(key);
                            if (downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles load results. With MERGE_AND_DELETE set, a file other than currentFile is absorbed
     * into the active map. Otherwise a load of currentFile becomes the active map, and a load that
     * is no longer current only clears loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.meldaria.app.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean delete = intent.getBooleanExtra("com.meldaria.app.extra.MERGE_AND_DELETE", false);
                    if (delete) {
                        // Worked case: currentFile "a" and loaded "b". The map for b gets a's
                        // entries through merge, is registered under "a", and becomes active; then
                        // b's file is deleted, notfound_b is set, and "b" leaves the registry.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) {
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                if (cacheMap != null) {
                                    cacheMap.deleteCallback = deleteListener;
                                    cacheMap.statusListener = statusListener;
                                    if (cacheMap != cache && cache != null) {
                                        cacheMap.merge(cache);
                                    }
                                    cache = cacheMap;
                                    putCacheMap(currentFile, cache);
                                }
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory, where the loaded file lives.
                                File f = getFileStreamPath(filename);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onComplete(boolean ok) {
                                            // the result of removing the merged file is ignored
                                        }
                                    });
                                    task.execute(path);
                                }
                                setNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Marking the map dirty ensures the merged result is written under
                                // currentFile at the next saveIfChanged.
                                lastChangeTime = System.currentTimeMillis();
                                notifyLoaded(filename);
                            }
                        }
                    } else if (filename.equals(currentFile)) {
                        // The map the loader registered under this name is adopted, with the
                        // outgoing map passed to merge.
                        switchCache(filename, true);
                        if (filename.equals(pendingLoadFile)) {
                            pendingLoadFile = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFile = "";
                    } else if (filename.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            } else if ("com.meldaria.app.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                // Only the load in flight is reported as cancelled.
                if (filename != null && filename.equals(loadingFile)) {
                    notifyCancelled(filename);
                    loadingFile = "";
                }
            } else if ("com.meldaria.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.meldaria.app.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file only records the not-found flag and sends no
                // error.
                if (delete) {
                    setNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            } else if ("com.meldaria.app.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.meldaria.app.extra.FILENAME");
                boolean delete = intent.getBooleanExtra("com.meldaria.app.extra.MERGE_AND_DELETE", false);
                // Errors on merge requests are dropped; other errors are reported only for the
                // load in flight.
                if (!delete && filename != null && filename.equals(loadingFile)) {
                    notifyError();
                    loadingFile = "";
                }
            }
        }
    }
    /**
     * Takes downloader results. `filename` is the map name stamped at enqueue time, and a result
     * is handled for the active map when that name is current or the active map already has the
     * key.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context ctx, Intent i) {
            String action = i.getAction();
            String filename = i.getStringExtra("com.meldaria.app.extra.AUDIO_CACHE_FILENAME");
            boolean current = (filename != null && filename.equals(currentFile));
            if("com.meldaria.app.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromPath = i.getStringExtra("com.meldaria.app.extra.FROM_URI");
                // A DOWNLOADING result also tracks the key, which leaves a key already in the set
                // unchanged.
                if(fromPath != null && fromPath.length() > 0 && (current || cache.containsKey(fromPath))) {
                    String toPath = i.getStringExtra("com.meldaria.app.extra.TO_PATH");
                    cache.setStatus(fromPath, CacheItem.Status.DOWNLOADING);
                    markDownloading(fromPath);
                    Intent intent = new Intent();
                    intent.setAction("com.meldaria.app.AudioCache.broadcast.DOWNLOADING");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.meldaria.app.extra.FROM_URI", fromPath);
                    intent.putExtra("com.meldaria.app.extra.TO_PATH", toPath);
                    localBroadcastManager.sendBroadcast(intent);
                }
            }
            // DOWNLOADING and DOWNLOADED are separate if statements, and the else-if chain starts
            // at DOWNLOADED. Each action matches at most one branch.
            if("com.meldaria.app.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromPath = i.getStringExtra("com.meldaria.app.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0) {
                    if(current || cache.containsKey(fromPath)) {
                        String toPath = i.getStringExtra("com.meldaria.app.extra.TO_PATH");
                        // The active map marks the entry cached and DOWNLOADED before the autoplay
                        // intent fires.
                        cache.setCached(fromPath, true);
                        cache.setStatus(fromPath, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = i.getBooleanExtra("com.meldaria.app.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = i.getParcelableExtra("com.meldaria.app.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // This is read before the key is removed, because afterwards isDownloading
                        // would always be false and no hold would be released.
                        boolean doForegroundStuff = current || isDownloading(fromPath);
                        if(downloadingFiles != null) {
                            downloadingFiles.remove(fromPath);
                            if(downloadingFiles.isEmpty()) {
                                downloadingFiles = null;
                            }
                        }
                        notifyDownloaded(fromPath,toPath);
                        if(doForegroundStuff) {
                            foregroundCount--;
                            if(foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs for any download queued under another map, even when the block above
                    // has already updated the active map. All three values must be non-empty for
                    // the result to be forwarded to AudioCacheUpdater.
                    if(!current) {
                        // the download belongs to another cache file, so let the updater record it there
                        String toPath = i.getStringExtra("com.meldaria.app.extra.TO_PATH");
                        if (filename != null && filename.isEmpty()==false &&
                                fromPath != null && fromPath.isEmpty()==false &&
                                toPath != null && toPath.isEmpty()==false) {
                            Intent intent = new Intent("com.meldaria.app.AudioCacheUpdater.action.SET_DOWNLOADED",null,getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (i != null) {
                                // The original extras, including the autoplay flag and intent,
                                // travel with the request, and the key and path are then set
                                // explicitly.
                                intent.putExtras(i.getExtras());
                            }
                            intent.putExtra("com.meldaria.app.extra.AUDIO_CACHE_FILENAME", filename);
                            intent.putExtra("com.meldaria.app.extra.KEY", fromPath);
                            intent.putExtra("com.meldaria.app.extra.PATH", toPath);
                            // ContextCompat starts the updater as a foreground service on API 26
                            // and later.
                            ContextCompat.startForegroundService(AudioCacheService.this,intent);
                        }
                    }
                }
            } else if("com.meldaria.app.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromPath = i.getStringExtra("com.meldaria.app.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && (current || cache.containsKey(fromPath))) {
                    long progress = i.getLongExtra("com.meldaria.app.extra.PROGRESS_BYTES",0);
                    long total= i.getLongExtra("com.meldaria.app.extra.TOTAL_BYTES",0);
                    String toPath = i.getStringExtra("com.meldaria.app.extra.TO_PATH");
                    // Shows only the name after the last '/' or, failing that, the last '\'; a
                    // path with neither is shown whole. For example, "/a/b/track.mp3" shows
                    // "track.mp3".
                    String filePart = "";
                    if(toPath != null) {
                        int separator = toPath.lastIndexOf('/');
                        if(separator < 0) {
                            separator = toPath.lastIndexOf('\\');
                        }
                        if(separator >= 0) {
                            filePart = toPath.substring(separator+1);
                        } else {
                            filePart = toPath;
                        }
                    }
                    // The long byte counts are narrowed to int for setProgress, and values above
                    // Integer.MAX_VALUE do not survive the cast.
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePart)
                            .setProgress((int)total,(int) progress,false)
                            .build();
                    // Notifying with the foreground id updates the shown notification in place.
                    notificationManager.notify(R.id.audio_download_notification,notification);
                }
            } else if ("com.meldaria.app.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // A cancel sets the entry to CANCELLED and sends no broadcast of its own, though
                // the status change still produces STATUS_CHANGE.
                String fromPath = i.getStringExtra("com.meldaria.app.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && (current || cache.containsKey(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.Status.CANCELLED);
                    boolean doForegroundStuff = (current || isDownloading(fromPath));
                    if(downloadingFiles != null) {
                        downloadingFiles.remove(fromPath);
                        if(downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    if(doForegroundStuff) {
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.meldaria.app.FileDownloader.broadcast.ERROR".equals(action)) {
                // An error is broadcast with the downloader's message when there is one, and
                // otherwise through notifyError with an empty FILE.
                String fromPath = i.getStringExtra("com.meldaria.app.extra.FROM_URI");
                if(fromPath != null && fromPath.length() > 0 && (current || cache.containsKey(fromPath))) {
                    cache.setStatus(fromPath, CacheItem.Status.ERROR);
                    String msg = i.getStringExtra("com.meldaria.app.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0) {
                        Intent intent = new Intent();
                        intent.setAction("com.meldaria.app.AudioCache.broadcast.ERROR");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.meldaria.app.extra.FILE", fromPath);
                        intent.putExtra("com.meldaria.app.extra.ERROR_MESSAGE", msg);
                        localBroadcastManager.sendBroadcast(intent);
                    } else {
                        notifyError();
                    }
                    // As in the DOWNLOADED case, this is read before removal so that a tracked
                    // download still gives back its hold.
                    boolean doForegroundStuff = current || isDownloading(fromPath);
                    if(downloadingFiles != null) {
                        downloadingFiles.remove(fromPath);
                        if(downloadingFiles.isEmpty()) {
                            downloadingFiles = null;
                        }
                    }
                    if(doForegroundStuff) {
                        foregroundCount--;
                        if(foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
