/*
 * Stores playlists as JSON and builds new ones. PlaylistFile reads and writes one playlist in an
 * app-private file. Its volatile state moves from PENDING to RUNNING and then to DONE or FAILED.
 * Another thread can set it to CANCELLED, which stops a read between chunks. PlaylistExpander
 * gathers tracks in batches and returns a playlist from build unless it was cancelled. Both
 * classes report progress with the LoaderState values.
 */
package com.jalranex.mkiapp.music;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its details and its tracks.
 */
public class Playlist {
    public final String id;
    public final String title;
    public String description;
    public String author;
    public String coverImage;
    public String creationDate;
    /**
     * Mutable and handed out as is: loaders and callers add to the same list.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * A playlist in an app file, as JSON with the time it was written. A read stops as soon as
     * another thread sets state to CANCELLED.
     */
    public static class PlaylistFile {
        public enum LoaderState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so a CANCELLED set by another thread is seen by the read loop at its next
         * chunk.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist read or written was written, in milliseconds.
         */
        public long timestamp;
        /**
         * Null until a read succeeds, unless it was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * Throws FileNotFoundException when there is no such file.
         */
        public void read(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput opens a file in the app's private files directory, by name only.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    // Returning here leaves state CANCELLED and keeps the earlier playlist; the
                    // stream is still closed.
                    if (isCancelled()) {
                        return;
                    }
                    bytes.write(buffer, 0, n);
                }

                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp, id and tracks are required: if one is missing, a JSONException is
                // thrown, state becomes FAILED, and the caller gets an IOException.
                timestamp = json.getLong("timestamp");
                // A null default makes absent optional keys come back as null rather than an empty
                // string.
                playlist = new Playlist(json.getString("id"), json.optString("title", null));
                playlist.description = json.optString("description", null);
                playlist.author = json.optString("author", null);
                playlist.coverImage = json.optString("coverImage", null);
                playlist.creationDate = json.optString("creationDate", null);
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); ++i) {
                    JSONObject track = tracks.getJSONObject(i);
                    playlist.tracks.add(new AudioItem(track.optString("path", null),
                            track.optString("title", null), track.optString("description", null),
                            track.optString("trackType", null)));
                }
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                // A JSONException is wrapped so callers handle only IOException.
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
            // A cancel that came after the last chunk still counts.
            if (!isCancelled()) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Returns the playlist read or given to the constructor; it is null after a failed or
         * cancelled first read.
         */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void write(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any file of that name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.tracks) {
                    // org.json drops a key whose value is null, so a null field is left out here
                    // and comes back as null from read's optString.
                    tracks.put(new JSONObject()
                            .put("path", item.path)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("trackType", item.trackType));
                }
                // The time is taken before the write, so the saved timestamp and the field agree.
                timestamp = System.currentTimeMillis();
                out.write(new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("coverImage", playlist.coverImage)
                        .put("creationDate", playlist.creationDate)
                        .put("tracks", tracks)
                        .toString().getBytes(StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            }
            catch (IOException | JSONException e) {
                state = LoaderState.FAILED;
                throw (e instanceof IOException) ? (IOException) e : new IOException(e);
            }
        }
    }

    /**
     * Builds a new playlist from the id, title and details it is given and the tracks added to it.
     * cancel() stops it between two tracks; a cancelled expander builds nothing.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String coverImage;
        public String creationDate;
        private final Playlist playlist;
        /**
         * Volatile, so cancel() from another thread stops addTracks between two tracks.
         */
        private volatile PlaylistFile.LoaderState state = PlaylistFile.LoaderState.PENDING;

        public PlaylistExpander(String id, String title) {
            playlist = new Playlist(id, title);
        }

        public boolean isPending() {
            return state == PlaylistFile.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistFile.LoaderState.RUNNING;
        }

        public boolean isCancelled() {
            return state == PlaylistFile.LoaderState.CANCELLED;
        }

        public void cancel() {
            state = PlaylistFile.LoaderState.CANCELLED;
        }

        /**
         * One track for each index of files, with the title, description and type at that index.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel before the first batch stays in force.
            if (isPending()) {
                state = PlaylistFile.LoaderState.RUNNING;
            }
            // Each of titles, descriptions and trackTypes must be at least as long as files. With
            // three files and two titles, index 2 throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                playlist.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        public Playlist build() {
            // A cancelled expander returns null even if every track was added.
            if (isCancelled()) {
                return null;
            }
            // The details are copied at build time, so they must be set before build is called.
            playlist.description = description;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.creationDate = creationDate;
            state = PlaylistFile.LoaderState.DONE;
            return playlist;
        }
    }
}
