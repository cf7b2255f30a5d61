/*
 * Drives PlaylistManager through Robolectric and checks the broadcasts it sends, the playlist it
 * shares, and the status it keeps in shared preferences. Each test writes playlist JSON to
 * app-private storage. It runs one intent at a time through a created, handled and destroyed
 * service, then drains the main looper so local broadcasts reach the recorder. A static shared
 * playlist persists across runs, so later intents such as expand and save act on what an earlier
 * load left there. Cancellation is simulated by starting ACTION_CANCEL from a preference listener
 * that fires while an intent is still being handled.
 */
package com.meldaria.app;

import static com.meldaria.app.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Milliseconds in one day, used to age playlist timestamps.
     */
    private static final long DAY = 86400000L;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every recorded broadcast in arrival order; run returns the last one, so a test that needs
     * more than the final broadcast reads this list directly.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void listen() {
        // The shared playlist is static and would otherwise leak from one test into the next.
        setSharedPlaylist(null);
        final IntentFilter filter = new IntentFilter();
        for (String action : new String[]{BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR}) {
            filter.addAction(action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    /**
     * Writes a one-track playlist whose timestamp decides whether the manager treats it as fresh
     * or stale.
     */
    private void writePlaylist(String filename, long timestamp) throws Exception {
        try (FileOutputStream out = app.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write(("{\"id\":\"p1\",\"name\":\"Evening\",\"author\":\"Ann\",\"artwork\":\"a.png\","
                    + "\"timestamp\":" + timestamp + ",\"tracks\":[{\"file\":\"one.mp3\","
                    + "\"title\":\"One\",\"trackType\":\"song\"}]}").getBytes("UTF-8"));
        }
    }

    /** Runs one intent through the manager as Android does, and returns the last broadcast. */
    private Intent run(Intent intent) {
        // handleIntent runs the service's work synchronously on the test thread, and destroy tears
        // it down so each call starts from a new instance.
        Robolectric.buildIntentService(PlaylistManager.class, intent)
                .create().handleIntent().destroy();
        // Local broadcasts are delivered through the main looper, so they reach the recorder only
        // once it is idled; run throws if nothing was broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private static Intent action(String action, String filename) {
        return new Intent(action).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * Files, titles and descriptions always use the same framework array, so only the track-types
     * array decides whether the four arrays line up.
     */
    private Intent expand(int lastArray) {
        return action(ACTION_EXPAND, "expanded.json").putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, lastArray);
    }

    @Test
    public void loadsAPlaylistAndHandsItToTheAudioService() throws Exception {
        // Three days old, yet createLoadIntent still loads it, while a plain ACTION_LOAD rejects a
        // two-day-old file below.
        writePlaylist("evening.json", System.currentTimeMillis() - 3 * DAY);
        final Intent loaded = run(createLoadIntent(app, "evening.json"));
        assertEquals(BROADCAST_PLAYLIST_LOADED, loaded.getAction());
        assertEquals("p1", loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals("Ann", getSharedPlaylist().author);
        assertEquals("One", getSharedPlaylist().tracks.get(0).title);
        // The very object loaded is handed to AudioService, not a copy.
        assertSame(getSharedPlaylist(), AudioService.playlist);
        assertEquals(PlaylistManagerStatus.FRESH, readStatus(app));
    }

    @Test
    public void reportsStaleMissingBrokenAndUnnamedPlaylists() throws Exception {
        writePlaylist("old.json", System.currentTimeMillis() - 2 * DAY);
        writePlaylist("future.json", System.currentTimeMillis() + DAY);
        try (FileOutputStream out = app.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("[1, 2]".getBytes("UTF-8"));
        }
        assertNotLoaded(PlaylistManagerStatus.STALE, run(action(ACTION_LOAD, "old.json")));
        // A timestamp in the future is reported as stale too, not accepted.
        assertNotLoaded(PlaylistManagerStatus.STALE, run(action(ACTION_LOAD, "future.json")));
        assertNotLoaded(PlaylistManagerStatus.NOT_FOUND, run(action(ACTION_LOAD, "none.json")));
        // Valid JSON, but an array where a playlist object is expected.
        assertNotLoaded(PlaylistManagerStatus.ERROR_LOADING, run(action(ACTION_LOAD, "broken.json")));
        // An empty filename yields BROADCAST_ERROR rather than a not-loaded broadcast.
        final Intent unnamed = run(action(ACTION_LOAD, ""));
        assertEquals(BROADCAST_ERROR, unnamed.getAction());
        assertEquals("ERROR_LOADING", unnamed.getStringExtra(ERROR_EXTRA_STATUS));
        // None of the failed loads replaced the shared playlist cleared in listen.
        assertNull(getSharedPlaylist());
        // Raising the maximum age to three days accepts the same two-day-old file that was stale
        // above.
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(action(ACTION_LOAD, "old.json")
                .putExtra(EXTRA_MAX_AGE_MILLISECS, 3 * DAY)).getAction());
    }

    private static void assertNotLoaded(PlaylistManagerStatus status, Intent broadcast) {
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, broadcast.getAction());
        assertEquals(status.name(), broadcast.getStringExtra(ERROR_EXTRA_STATUS));
    }

    @Test
    public void expandsTheSharedPlaylistAndSavesIt() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        run(createLoadIntent(app, "evening.json"));
        // Cleared so that index 0 is the expansion broadcast and index 1 the save that follows it.
        broadcasts.clear();
        run(expand(android.R.array.emailAddressTypes));
        assertEquals(BROADCAST_PLAYLIST_EXPANDED, broadcasts.get(0).getAction());
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(BROADCAST_PLAYLIST_SAVED, broadcasts.get(1).getAction());
        final Playlist expanded = getSharedPlaylist();
        assertSame(expanded, AudioService.playlist);
        // The track count equals the array length, so the single loaded track is not kept
        // alongside the new ones.
        assertEquals(app.getResources().getStringArray(android.R.array.emailAddressTypes).length,
                expanded.tracks.size());
        assertEquals("Ann", expanded.author);
        // Loading the saved file proves the expansion was written to disk.
        assertEquals(BROADCAST_PLAYLIST_LOADED, run(createLoadIntent(app, "expanded.json")).getAction());
        assertEquals(expanded.tracks.size(), getSharedPlaylist().tracks.size());
    }

    @Test
    public void expandFailsWhenTheArraysDoNotLineUpOrNothingIsLoaded() throws Exception {
        // Nothing is loaded here because listen cleared the shared playlist.
        final Intent nothingLoaded = run(expand(android.R.array.emailAddressTypes));
        assertEquals("ERROR_EXPANDING", nothingLoaded.getStringExtra(ERROR_EXTRA_STATUS));
        writePlaylist("evening.json", System.currentTimeMillis());
        run(createLoadIntent(app, "evening.json"));
        // The test expects organizationTypes not to line up with the other three arrays.
        final Intent mismatch = run(expand(android.R.array.organizationTypes));
        assertEquals(BROADCAST_ERROR, mismatch.getAction());
        assertEquals("ERROR_EXPANDING", mismatch.getStringExtra(ERROR_EXTRA_STATUS));
        assertEquals("p1", mismatch.getStringExtra(EXTRA_PLAYLIST_ID));
        // A failed expansion leaves the loaded one-track playlist untouched.
        assertEquals(1, getSharedPlaylist().tracks.size());
    }

    @Test
    public void savedPlaylistLoadsBackEqual() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        run(createLoadIntent(app, "evening.json"));
        final Playlist saved = getSharedPlaylist();
        assertEquals(BROADCAST_PLAYLIST_SAVED, run(action(ACTION_SAVE, "copy.json")).getAction());
        setSharedPlaylist(null);
        run(createLoadIntent(app, "copy.json"));
        final Playlist loaded = getSharedPlaylist();
        assertEquals(saved.id, loaded.id);
        assertEquals(saved.name, loaded.name);
        assertEquals(saved.author, loaded.author);
        assertEquals(saved.artwork, loaded.artwork);
        // The source JSON has no description, and the round trip keeps it null.
        assertNull(loaded.description);
        assertEquals(saved.tracks.get(0).file, loaded.tracks.get(0).file);
        assertEquals(saved.tracks.get(0).trackType, loaded.tracks.get(0).trackType);
        // A save with no filename fails with ERROR_SAVING.
        final Intent unnamed = run(action(ACTION_SAVE, null));
        assertEquals("ERROR_SAVING", unnamed.getStringExtra(ERROR_EXTRA_STATUS));
    }

    @Test
    public void cancelEndsALoadOrExpansionThatRuns() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        run(createLoadIntent(app, "evening.json"));
        final SharedPreferences preferences = app.getSharedPreferences(STORED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        for (Intent intent : new Intent[]{createLoadIntent(app, "evening.json"),
                expand(android.R.array.emailAddressTypes)}) {
            broadcasts.clear();
            // Only created, so the controller exists before handleIntent and the listener can
            // reach the running instance.
            final IntentServiceController<PlaylistManager> controller =
                    Robolectric.buildIntentService(PlaylistManager.class,
                            intent).create();
            // The cancel intent arrives as soon as the manager reports that it is loading or expanding.
            final SharedPreferences.OnSharedPreferenceChangeListener cancel = (changed, key) -> {
                // The listener fires during handleIntent on the same thread, so the cancel lands
                // mid-run, before the load or expansion finishes.
                if (isLoadingOrExpanding(app)) controller.get().onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
            };
            preferences.registerOnSharedPreferenceChangeListener(cancel);
            controller.handleIntent();
            preferences.unregisterOnSharedPreferenceChangeListener(cancel);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly one broadcast: a cancelled run sends no loaded, expanded or saved broadcast.
            assertEquals(1, broadcasts.size());
            assertEquals(BROADCAST_ERROR, broadcasts.get(0).getAction());
            final PlaylistManagerStatus status = ACTION_LOAD.equals(intent.getAction())
                    ? PlaylistManagerStatus.CANCELLED_LOADING : PlaylistManagerStatus.CANCELLED_EXPANDING;
            assertEquals(status.name(), broadcasts.get(0).getStringExtra(ERROR_EXTRA_STATUS));
            // The cancelled status is also what stays stored in preferences.
            assertEquals(status, readStatus(app));
        }
    }

    @Test
    public void otherComponentsReadTheStatusAsItChanges() throws Exception {
        writePlaylist("evening.json", System.currentTimeMillis());
        run(createLoadIntent(app, "evening.json"));
        final List<String> seen = new ArrayList<>();
        // Runs on every preference write and records the status with the isExpanding,
        // isLoadingOrExpanding and isSavingOrExpanding flags.
        final SharedPreferences.OnSharedPreferenceChangeListener listener = (preferences, key) ->
                seen.add(readStatus(app) + " " + isExpanding(app) + " " + isLoadingOrExpanding(app)
                        + " " + isSavingOrExpanding(app));
        final SharedPreferences preferences = app.getSharedPreferences(STORED_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        preferences.registerOnSharedPreferenceChangeListener(listener);
        run(expand(android.R.array.emailAddressTypes));
        run(createLoadIntent(app, "expanded.json"));
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
        // Expanding with save-after-expanding passes through EXPANDING, EXPANDED, SAVING and
        // SAVED; isSavingOrExpanding stays true while saving, but isLoadingOrExpanding does not.
        // The following load passes through LOADING and FRESH.
        assertEquals(List.of("EXPANDING true true true", "EXPANDED false false false",
                "SAVING false false true", "SAVED false false false",
                "LOADING false true false", "FRESH false false false"), seen);
        // Once the last run ends, no busy flag remains set.
        assertFalse(isLoadingOrExpanding(app));
    }
}
