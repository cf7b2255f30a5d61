/*
 * Models a playlist as plain fields plus an ordered track list, with two helpers that produce one.
 * PlaylistFile reads and writes a JSON object holding the playlist fields, a tracks array and a
 * save timestamp. Its volatile status lets another thread cancel a load between tracks.
 * PlaylistBuilder starts from an id and name, appends tracks from four parallel arrays and fills
 * in the other fields in build. The private constructor leaves these helpers and copying from a
 * loaded PlaylistFile as the ways to create a Playlist.
 */
package com.meldaria.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/**
 * A playlist: its fields and its tracks. {@link PlaylistFile} loads and saves it as JSON in the
 * app's private files, and {@link PlaylistBuilder} builds it from track arrays.
 */
public class Playlist {
    public String id;
    public String name;
    public String description;
    public String author;
    public String category;
    public String artwork;
    public final List<Track> tracks = new ArrayList<Track>();

    /**
     * Fixed once constructed. Any field may be null, because load reads each one with optString
     * and a null fallback.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Builds the playlist that the file has loaded.
     */
    public Playlist(PlaylistFile file, Context context) {
        // Reads file.playlist directly, so the file must have finished loading; if it never did,
        // playlist is null and this throws NullPointerException. The track list is new, but the
        // Track objects are shared with the file.
        this(file.playlist.id, file.playlist.name);
        this.description = file.playlist.description;
        this.author = file.playlist.author;
        this.category = file.playlist.category;
        this.artwork = file.playlist.artwork;
        this.tracks.addAll(file.playlist.tracks);
    }

    /**
     * Reads and writes a playlist file. The file holds the playlist and the time it was saved.
     */
    public static class PlaylistFile {
        public enum PlaylistFileStatus { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile because another thread may set CANCELLED while load runs on the worker thread.
         */
        public volatile PlaylistFileStatus status = PlaylistFileStatus.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until load finishes or a playlist is passed to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return status == PlaylistFileStatus.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when the file is missing
         * @throws IOException when it can't be read or holds no playlist
         */
        public void load(Context context, String filename) throws IOException {
            // A file cancelled before loading starts is never read and keeps status CANCELLED.
            if (isCancelled()) return;
            status = PlaylistFileStatus.RUNNING;
            try (InputStream in = context.openFileInput(filename)) {
                final Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                // An empty file gives an empty string, which JSONObject rejects, so the file is
                // reported as holding no playlist.
                final JSONObject json = new JSONObject(scanner.hasNext() ? scanner.next() : "");
                // id is required and throws JSONException when missing; the other playlist fields
                // fall back to null.
                final Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
                loaded.description = json.optString("description", null);
                loaded.author = json.optString("author", null);
                loaded.category = json.optString("category", null);
                loaded.artwork = json.optString("artwork", null);
                final JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // Returning here leaves status CANCELLED, the timestamp unchanged and playlist
                    // unset, so a cancelled load never applies part of its result.
                    if (isCancelled()) return;
                    final JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new Track(track.optString("file", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
                // The timestamp is required as well. Because it is read after the tracks, a file
                // without one fails only after all tracks are parsed.
                this.timestamp = json.getLong("timestamp");
                this.playlist = loaded;
                status = PlaylistFileStatus.FINISHED;
            } catch (JSONException e) {
                status = PlaylistFileStatus.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            status = PlaylistFileStatus.RUNNING;
            // The time is taken before writing and stays set even if the write fails.
            this.timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                final JSONArray tracks = new JSONArray();
                // playlist must be set: a PlaylistFile made with the no-argument constructor and
                // never loaded throws NullPointerException here.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the file and load reads them back as null through optString.
                final JSONObject json = new JSONObject().put("id", playlist.id)
                        .put("name", playlist.name).put("description", playlist.description)
                        .put("author", playlist.author).put("category", playlist.category)
                        .put("artwork", playlist.artwork).put("timestamp", timestamp)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes("UTF-8"));
                status = PlaylistFileStatus.FINISHED;
            } catch (JSONException | IOException e) {
                // IO failures as well as JSON failures set FAILED before being rethrown in a new
                // IOException.
                status = PlaylistFileStatus.FAILED;
                throw new IOException("unable to save " + filename, e);
            }
        }
    }

    /**
     * Builds a playlist from arrays of track files, titles, descriptions and types.
     */
    public static class PlaylistBuilder {
        public enum PlaylistBuilderStatus { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        public volatile PlaylistBuilderStatus status = PlaylistBuilderStatus.PENDING;
        public String description;
        public String author;
        public String category;
        public String artwork;
        /**
         * Cancellation is read from this flag, which only cancel sets, so it holds even if a
         * status write races with cancel.
         */
        private volatile boolean cancelled;
        private final Playlist playlist;

        public PlaylistBuilder(String id, String name) {
            this.playlist = new Playlist(id, name);
        }

        public void cancel() {
            cancelled = true;
            status = PlaylistBuilderStatus.CANCELLED;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /**
         * Adds a track for each index of the four arrays; arrays of different lengths fail the
         * build.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // A cancelled or failed builder ignores further calls, so a later addTracks can't
            // bring it back.
            if (cancelled || status == PlaylistBuilderStatus.FAILED) return this;
            status = PlaylistBuilderStatus.RUNNING;
            // Example: 3 files with 2 titles sets FAILED and adds nothing, so build returns null.
            // A null array throws NullPointerException here.
            if (titles.length != files.length || descriptions.length != files.length ||
                    trackTypes.length != files.length) {
                status = PlaylistBuilderStatus.FAILED;
                return this;
            }
            // A cancel in mid-loop stops the adding, and build then returns null anyway.
            for (int i = 0; i < files.length && !cancelled; i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * @return the playlist, or null when cancelled or when the tracks didn't line up
         */
        public Playlist build() {
            if (cancelled || status == PlaylistBuilderStatus.FAILED) return null;
            // The public fields are copied only now, so they may be set at any point before build.
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.artwork = artwork;
            status = PlaylistBuilderStatus.FINISHED;
            return playlist;
        }
    }
}
