/*
 * Holds a playlist's id, its tracks and the defaults used for new tracks, with two nested helpers
 * that produce playlists. PlaylistLoader writes a playlist as JSON with a save timestamp to the
 * app's files folder and reads such a file back into data, which the Playlist constructor turns
 * into fields and tracks. PlaylistExpander starts from a copy of a track list, appends tracks
 * built from parallel arrays with the defaults filling gaps, and builds a new Playlist through
 * toPlaylist. Both helpers keep a volatile state that another thread can read, and on the
 * expander, cancel.
 */
package com.music.psalms5;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, its tracks and the defaults that tracks added by expansion take.
 * It is saved to and loaded from a JSON file in the app's files folder.
 */
public class Playlist {

    /** One track of a playlist. */
    public static class Track {
        public final String url;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String url, String title, String description, String trackType) {
            this.url = url;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    /**
     * Every field starts non-null, so a playlist from the private constructor or from JSON with
     * missing keys has no null strings.
     */
    String id = "";
    List<Track> tracks = new ArrayList<Track>();
    String basePath = "";
    String defaultTitle = "";
    String defaultDescription = "";
    String defaultTrackType = "";

    private Playlist() {
    }

    /** Builds the playlist from what the loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // This needs a loader whose load succeeded; otherwise data is null and the next line
        // throws NullPointerException.
        JSONObject data = loader.data;
        // optString returns an empty string for a missing key, so an incomplete file still builds.
        id = data.optString("id");
        basePath = data.optString("basePath");
        defaultTitle = data.optString("defaultTitle");
        defaultDescription = data.optString("defaultDescription");
        defaultTrackType = data.optString("defaultTrackType");
        JSONArray array = data.optJSONArray("tracks");
        // A missing tracks array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("url"), track.optString("title"),
                    track.optString("description"), track.optString("trackType")));
        }
    }

    /** Reads and writes a playlist's file. */
    static class PlaylistLoader {

        enum LoadState { NOT_STARTED, RUNNING, FINISHED, CANCELLED, FAILED }

        /**
         * Volatile, so a state written by another thread is seen by the thread that runs load.
         */
        volatile LoadState state = LoadState.NOT_STARTED;

        /** When the playlist was saved. */
        long timestamp;

        /** What load read. */
        JSONObject data;

        /**
         * Set only by the second constructor: save needs it, load does not.
         */
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /** Reads the app's file of that name: FileNotFoundException when it is missing,
         * IOException when it cannot be read. */
        void load(Context context, String name) throws IOException {
            state = LoadState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
                // Malformed text or a missing timestamp throws JSONException, which is rethrown
                // below. data is assigned only after the timestamp is read, so such a file leaves
                // it unset.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                data = json;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Only a state still RUNNING is settled, so a CANCELLED written during the load
                // stays. The state becomes FINISHED when data is set and FAILED when an exception
                // left it null.
                if (state == LoadState.RUNNING) {
                    state = data != null ? LoadState.FINISHED : LoadState.FAILED;
                }
            }
        }

        /** Writes the playlist to the app's file of that name, stamped with the time. */
        void save(Context context, String name) throws IOException {
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("url", track.url)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // The stamp is kept in the field, so the caller can read the time of what was just
                // saved.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("basePath", playlist.basePath)
                        .put("defaultTitle", playlist.defaultTitle)
                        .put("defaultDescription", playlist.defaultDescription)
                        .put("defaultTrackType", playlist.defaultTrackType)
                        .put("tracks", array)
                        .put("timestamp", timestamp);
                // MODE_PRIVATE replaces any earlier file of that name.
                try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    /** Adds tracks to a playlist from lists of files, titles, descriptions and track types. */
    static class PlaylistExpander {

        enum ExpandState { NOT_STARTED, RUNNING, FINISHED, CANCELLED }

        volatile ExpandState state = ExpandState.NOT_STARTED;

        /**
         * Set by the caller before expand. basePath is joined to each file name by plain
         * concatenation, so "songs/" plus "1.mp3" gives "songs/1.mp3" and a missing trailing slash
         * is not added.
         */
        String basePath = "";
        String defaultTitle = "";
        String defaultDescription = "";
        String defaultTrackType = "";

        private final String id;
        private final List<Track> tracks;

        PlaylistExpander(String id, List<Track> tracks) {
            this.id = id;
            // A copy, so appending never changes the caller's list.
            this.tracks = new ArrayList<Track>(tracks);
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }

        /** Adds a track for each file; a missing or empty title, description or type takes the default. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only NOT_STARTED moves to RUNNING. A cancelled expander adds nothing, and a second
            // call after FINISHED adds nothing either, because the loop needs RUNNING.
            if (state == ExpandState.NOT_STARTED) state = ExpandState.RUNNING;
            // The state is checked before each track, so a cancel from another thread stops the
            // loop between tracks and keeps the tracks already added.
            for (int i = 0; i < files.length && state == ExpandState.RUNNING; i++) {
                tracks.add(new Track(basePath + files[i], valueOr(titles, i, defaultTitle),
                        valueOr(descriptions, i, defaultDescription), valueOr(trackTypes, i, defaultTrackType)));
            }
            // A run cancelled midway stays CANCELLED rather than becoming FINISHED.
            if (state == ExpandState.RUNNING) state = ExpandState.FINISHED;
            return this;
        }

        private static String valueOr(String[] values, int i, String fallback) {
            // With two files and titles {"A", ""}, the tracks get "A" and then defaultTitle; a
            // null or shorter array also falls back to the default.
            return values != null && i < values.length && values[i] != null && values[i].length() > 0 ?
                    values[i] : fallback;
        }

        Playlist toPlaylist() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            // A copy, so the returned playlist and the expander never share one list.
            playlist.tracks = new ArrayList<Track>(tracks);
            playlist.basePath = basePath;
            playlist.defaultTitle = defaultTitle;
            playlist.defaultDescription = defaultDescription;
            playlist.defaultTrackType = defaultTrackType;
            return playlist;
        }
    }
}
