/*
 * Runs playlist loading, expansion and saving one intent at a time on an IntentService worker
 * thread and reports each outcome as a local broadcast. LOAD reads a PlaylistFile and checks its
 * age. EXPAND rebuilds the shared playlist from four string-array resources and may save it. SAVE
 * writes the shared playlist. Results are passed on through the static shared playlist and
 * AudioService. A status value is both kept in a field and committed to shared preferences, so
 * other components can follow progress with readStatus. CANCEL acts at once in onStartCommand by
 * flagging the current loader and builder and stopping the service.
 */
package com.meldaria.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for loading, expanding and saving playlists using the
 * provided {@link Intent}s inside a background thread.
 * @see android.app.IntentService
 * @see Playlist
 */
public class PlaylistManager extends IntentService {

    /**
     * Intent actions and broadcast actions start with getActionPrefix(). The EXTRA_ keys below use
     * a different, shorter prefix.
     */
    public static final String ACTION_LOAD = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.action.SAVE";
    /**
     * Attempts to cancel a previously started action.
     */
    public static final String ACTION_CANCEL = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.action.CANCEL";

    /**
     * Read by onHandleIntent. FILENAME is used by all three work actions and MAX_AGE_MILLISECS by
     * LOAD only; the four RES_ID keys and SAVE_AFTER_EXPANDING are used by EXPAND only.
     */
    public static final String EXTRA_FILENAME = "com.meldaria.app.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.meldaria.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.meldaria.app.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.meldaria.app.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.meldaria.app.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.meldaria.app.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.meldaria.app.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Written, never read: loaded and expanded broadcasts carry the playlist id under this key,
     * and error broadcasts carry it when it is known.
     */
    public static final String EXTRA_PLAYLIST_ID = "com.meldaria.app.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * When onHandleIntent returns normally, LOAD ends in LOADED, NOT_LOADED or ERROR, SAVE ends in
     * SAVED or ERROR, and EXPAND ends in EXPANDED or ERROR. An EXPAND that also saves then sends
     * SAVED or ERROR as well.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Holds a PlaylistManagerStatus name: the current status on ERROR broadcasts and the reason on
     * NOT_LOADED ones.
     */
    public static final String ERROR_EXTRA_STATUS = "com.meldaria.app.PlaylistManager.extra.STATUS";

    /**
     * The preferences file and key under which setStatus commits the status name for readStatus.
     */
    public static final String STORED_PREFERENCES_NAME = "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager";
    public static final String STORED_PREFERENCES_STATUS_KEY = "STATUS";

    /**
     * Set in onCreate, so every send helper relies on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Every change goes through setStatus, which also writes the value to shared preferences. That
     * lets readStatus report it from any component.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set only in onStartCommand and never cleared, so it affects every later intent handled by
     * this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Static so it outlives the service instance. Replaced on a successful load or expansion, just
     * before the matching broadcast is sent.
     */
    private static Playlist sharedPlaylist;

    /**
     * Kept so onStartCommand and onDestroy, which run on the main thread, can cancel the current
     * operation. Each is replaced per operation and never cleared.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; LocalBroadcastManager delivers only to receivers inside this
        // process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A playlist file still pending or running is cancelled unless a save is in progress, so
        // destroying the service doesn't abort a write. The builder is cancelled in every status.
        if (this.status != PlaylistManagerStatus.SAVING && this.fileLoader != null &&
                (this.fileLoader.status == Playlist.PlaylistFile.PlaylistFileStatus.PENDING ||
                        this.fileLoader.status == Playlist.PlaylistFile.PlaylistFileStatus.RUNNING)) {
            this.fileLoader.status = Playlist.PlaylistFile.PlaylistFileStatus.CANCELLED;
        }
        if (this.playlistBuilder != null &&
                (this.playlistBuilder.status == Playlist.PlaylistBuilder
                        .PlaylistBuilderStatus.PENDING ||
                        this.playlistBuilder.status == Playlist.PlaylistBuilder.PlaylistBuilderStatus.RUNNING)) {
            this.playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread as the intent arrives, not in queue order. A load or
            // expansion already running on the worker thread therefore sees the cancel flags at
            // its next check.
            if (ACTION_CANCEL.equals(action)) {
                // Attempt to cancel or discard current operation.
                this.cancelled = true;
                // Writing CANCELLED directly makes a running PlaylistFile.load stop at its next
                // per-track check, and makes one that hasn't started return at once.
                if (this.fileLoader != null) {
                    this.fileLoader.status = Playlist.PlaylistFile.PlaylistFileStatus.CANCELLED;
                }
                if (this.playlistBuilder != null) {
                    // cancel sets the builder's flag, so a running addTracks stops adding and
                    // build returns null.
                    this.playlistBuilder.cancel();
                }
                // Without a start id this stops the service even if other intents are still
                // queued. onDestroy then cancels whatever is pending.
                stopSelf();
            }
        }
        // The cancel intent is still queued and reaches onHandleIntent, where it is ignored.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Async handler.
     * Receives the incoming intents from the client and performs the associated long-running
     * operations and sends updates.
     * @param intent the incoming intent from the client (managed by {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so readStatus reports LOADING until one of
                // the outcomes below replaces it.
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. createLoadIntent
                // always passes 0, which accepts any age.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing filename is reported as ERROR_LOADING with no filename extra, because
                // sendErrorBroadcast leaves a null one out.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                // loadPlaylist sets the resulting status itself and, on success, has already given
                // the playlist to AudioService before the cancel check below.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancelled?
                if (cancelled || (this.fileLoader != null && this.fileLoader.isCancelled()) ||
                        (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                    // Reached when the service flag is set or the loader or builder reports
                    // cancelled. A builder left cancelled by an earlier EXPAND counts as well, so
                    // later LOADs on this instance end here too.
                    setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filename, null);
                    return;
                }
                if (playlist == null) {
                    // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    sendNotLoadedBroadcast(filename, status);
                    return;
                }
                // Status is FRESH here, as set by loadPlaylist.
                sendLoadedBroadcast(filename, playlist);
                return;
            }

            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion needs a playlist shared by an earlier load or expansion. Without one,
                // the final branch reports ERROR_EXPANDING with no id.
                final Playlist shared = getSharedPlaylist();
                if (shared != null) {
                    final String originalPlaylistId = shared.id;
                    // Each resource id extra must be set. With the default 0, getStringArray
                    // throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is skipped only for an empty filename. A null filename with the flag
                    // set still reaches savePlaylist, which then reports ERROR_SAVING.
                    final boolean expandAndSave = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // After any CANCEL on this instance, every later EXPAND ends here before a
                    // builder is made.
                    if (this.cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, shared.id);
                        return;
                    } else if (shared != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder keeps the shared id and name but none of the shared
                            // tracks, so the resource arrays form the whole new track list.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(shared.id,
                                    shared.name);
                            if (this.playlistBuilder != null) {
                                // A missing resource throws Resources.NotFoundException, which is
                                // not caught here, so the method exits with no broadcast and the
                                // stored status still EXPANDING.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                final Playlist.PlaylistBuilder builder = this.playlistBuilder;
                                // The shared playlist's other fields carry over to the expanded
                                // one, since build copies them from the builder.
                                builder.description = shared.description;
                                builder.author = shared.author;
                                builder.category = shared.category;
                                builder.artwork = shared.artwork;
                                // build returns null either when the arrays differ in length or
                                // when the builder was cancelled; the checks below tell the two
                                // apart by isCancelled.
                                playlist = builder.addTracks(files, titles, descriptions,
                                        trackTypes).build();
                            }
                        }
                    }
                    // Cancelled?
                    if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                        return;
                    }
                    if (playlist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // Receives the expanded playlist. sendExpandedBroadcast replaces the shared
                        // playlist only afterwards.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            sendExpandedBroadcast(playlist);
                        }
                        // Saving runs after the expanded broadcast and overwrites the EXPANDED
                        // status with SAVING, then SAVED or ERROR_SAVING.
                        if (expandAndSave) {
                            // savePlaylist sends its own SAVED or ERROR broadcast, so an
                            // expand-and-save produces two broadcasts.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        // Reached when the arrays didn't line up or getResources returned null;
                        // the error carries the original playlist id.
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        sendErrorBroadcast(null, originalPlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                }
                return;
            }

            if (ACTION_SAVE.equals(action)) {
                // The status is SAVING before savePlaylist creates its writer, so onDestroy won't
                // cancel the file even at that early point.
                setStatus(PlaylistManagerStatus.SAVING);
                // Saves whatever playlist was last shared; with none, savePlaylist reports
                // ERROR_SAVING.
                Playlist playlist = getSharedPlaylist();
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
                return;
            }

            if (ACTION_CANCEL.equals(action)) {
                // This is just a 'marker' action for intents that want to cancel the service.
                return;
            }
        }
    }

    /**
     * Loads a playlist from a local file.
     * @param filename - string containing the local filename to load playlist from.
     * @param maxAgeMillis - maximum age of the stored playlist; 0 or less accepts any age.
     * @return the loaded playlist, or null if it is missing, stale or could not be read.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Each load gets a new loader that replaces the previous one, so a cancel reaches only the
        // current read.
        this.fileLoader = new Playlist.PlaylistFile();
        if (this.fileLoader != null) {
            try {
                // Taken before loading, so time spent reading the file doesn't count toward the
                // playlist's age.
                final long now = System.currentTimeMillis();
                // Throws FileNotFoundException for a missing file and IOException when the file
                // holds no playlist. A cancel during the read makes it return normally with status
                // CANCELLED.
                this.fileLoader.load(this, filename);
                // A cancelled load matches neither branch and leaves the status LOADING, which the
                // caller then replaces with CANCELLED_LOADING.
                if (!this.fileLoader.isCancelled() && this.fileLoader.status !=
                        Playlist.PlaylistFile.PlaylistFileStatus.FAILED) {
                    final long age = now - this.fileLoader.timestamp;
                    // Example: now 100,000,000 and timestamp 20,000,000 give age 80,000,000. That
                    // is fresh under the 86,400,000 default. A negative age (timestamp in the
                    // future) counts as stale, and maxAgeMillis of 0 or less skips the check.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistManagerStatus.STALE);
                    } else {
                        // Copies the loaded fields and tracks out of the file into a new Playlist.
                        playlist = new Playlist(this.fileLoader, this);
                        setStatus(PlaylistManagerStatus.FRESH);
                        // AudioService receives the playlist here, before the caller's cancel
                        // check and before the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (!this.fileLoader.isCancelled()) {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught ahead of IOException because FileNotFoundException is a subclass of it; a
                // missing file counts as NOT_FOUND, not as an error.
                setStatus(PlaylistManagerStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistManagerStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, goes straight to ERROR_SAVING, with the
        // filename in the broadcast if it isn't null.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // Replaces any loader from a previous load. While status is SAVING, onDestroy leaves
            // this loader running.
            this.fileLoader = new Playlist.PlaylistFile(playlist);
            if (this.fileLoader == null) {
                return;
            }
            try {
                // PlaylistFile.save stamps the current time, which a later LOAD compares with its
                // max age.
                this.fileLoader.save(this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }

    /**
     * Order matters: the in-memory field is set first so error broadcasts built right after read
     * the new value.
     */
    private void setStatus(PlaylistManagerStatus value) {
        this.status = value;
        persistStatus(STORED_PREFERENCES_STATUS_KEY, value);
    }

    private void persistStatus(String key, PlaylistManagerStatus value) {
        // Opens the same preferences file by name that readStatus opens, so any context in the app
        // reads what this writes.
        final SharedPreferences preferences = getSharedPreferences(STORED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit() writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing was ever stored. The stored value outlives the service, so it
     * gives the last status set, not whether work is still running.
     */
    static PlaylistManagerStatus readStatus(ContextWrapper context) {
        PlaylistManagerStatus value = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(STORED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STORED_PREFERENCES_STATUS_KEY)) {
            // A stored name that is no longer a PlaylistManagerStatus constant makes valueOf throw
            // IllegalArgumentException.
            value = PlaylistManagerStatus.valueOf(preferences.getString(STORED_PREFERENCES_STATUS_KEY,
                PlaylistManagerStatus.UNKNOWN.name()));
        }
        return value;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistManagerStatus value = readStatus(context);
        return value == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus value = readStatus(context);
        return value == PlaylistManagerStatus.LOADING ||
                value == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * During an expand-and-save the status passes through EXPANDED between EXPANDING and SAVING,
     * so for that moment this returns false.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistManagerStatus value = readStatus(context);
        return value == PlaylistManagerStatus.SAVING ||
                value == PlaylistManagerStatus.EXPANDING;
    }

    /**
     * A max age of 0 turns off the staleness check, so a load started with this intent accepts a
     * file of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    private void sendLoadedBroadcast(String filename, Playlist playlist) {
        final Intent intent = new Intent();
        // Name the action associated with the message for receivers.
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The shared playlist is set before sending, so receivers that call getSharedPlaylist get
        // the loaded one, not its id alone.
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the error broadcast, this one always puts the filename, even when it is null.
     */
    private void sendNotLoadedBroadcast(String filename, PlaylistManagerStatus status) {
        final Intent intent = new Intent();
        // Name the action associated with the message for receivers.
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(ERROR_EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendExpandedBroadcast(Playlist playlist) {
        final Intent intent = new Intent();
        // Name the action associated with the message for receivers.
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaced before sending, as in sendLoadedBroadcast, and after AudioService has already
        // received the expanded playlist.
        setSharedPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendSavedBroadcast(String filename) {
        final Intent intent = new Intent();
        // Name the action associated with the message for receivers.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        // Name the action associated with the message for receivers.
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status current at send time, so setStatus must run before this is called.
        // Filename and playlist id are added only when non-null.
        intent.putExtra(ERROR_EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Every ACTION_ and BROADCAST_ constant begins with this string, and the preferences name is
     * this string without its final dot.
     */
    public static String getActionPrefix() {
        return "com.meldaria.app.Audioplayer_1607063162_e100f40cea.PlaylistManager.";
    }
}
