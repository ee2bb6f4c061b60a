/*
 * Playlist holds a playlist's metadata and a mutable track list, and two nested helpers produce
 * one. PlaylistLoader writes a playlist as JSON text through AudioCacheMap.writeText and parses it
 * back through AudioCacheMap.readText. Its State goes from PENDING through RUNNING to DONE or
 * FAILED, unless something outside has set CANCELLED. PlaylistExpander assembles a new Playlist
 * from parallel track arrays, copies its metadata in build, and reuses the same State enum.
 */
package com.dalviza.dynamite.Fuazan;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its metadata and its tracks.
 */
public class Playlist {
    public final String id;
    public final String name;
    public String creator;
    public String location;
    public String info;
    public String image;
    public String title;
    public String description;
    public String subtitle;
    public String artwork;
    /**
     * The list reference is final but its contents are not: loaders and expanders add AudioItems
     * to it in place.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Saves a playlist to, or loads one from, the app's file of a given name.
     */
    public static class PlaylistLoader {
        /**
         * PlaylistExpander also uses this enum for its own state.
         */
        public enum State {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /**
         * Set directly by the PlaylistManagers on the main thread to cancel a load.
         */
        public volatile State state = State.PENDING;
        /**
         * When the playlist that was loaded, or saved, was saved.
         */
        public long timestamp;
        /**
         * Set by the constructor for saving, or replaced by a successful load. A loader built with
         * no playlist holds null until then.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * The context is not used here. The result is null if the loader was built without a
         * playlist and has not yet loaded one.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * CANCELLED is terminal: once it is set from outside, later moves to RUNNING, DONE or
         * FAILED are ignored. Setting it does not stop a save or load that is already under way.
         */
        private void moveTo(State next) {
            if (state != State.CANCELLED) {
                state = next;
            }
        }

        /**
         * This needs a playlist from the constructor. Without one, reading playlist.id fails
         * before anything is written.
         */
        public void save(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                // The save time goes both into the file and into this field. After a save, the
                // field therefore matches what a later load of the same file reads back.
                timestamp = System.currentTimeMillis();
                // Null fields are left out of the JSON, since put with a null value removes the
                // key. On load, optString's null fallback restores them as null.
                JSONObject object = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
                        .put("name", playlist.name).put("creator", playlist.creator).put("location", playlist.location)
                        .put("info", playlist.info).put("image", playlist.image).put("title", playlist.title)
                        .put("description", playlist.description).put("subtitle", playlist.subtitle)
                        .put("artwork", playlist.artwork);
                JSONArray tracks = new JSONArray();
                for (AudioItem track : playlist.tracks) {
                    tracks.put(new JSONObject().put("title", track.title).put("path", track.path)
                            .put("description", track.description).put("trackType", track.trackType));
                }
                object.put("tracks", tracks);
                AudioCacheMap.writeText(context, filename, object.toString());
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                // JSON errors are wrapped so that callers deal with a single exception type. State
                // is FAILED on either path.
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }

        /**
         * A missing file throws FileNotFoundException, an unreadable one IOException.
         */
        public void load(Context context, String filename) throws IOException {
            moveTo(State.RUNNING);
            try {
                JSONObject object = new JSONObject(AudioCacheMap.readText(context, filename));
                // Parsing requires id, tracks, a path in every track, and timestamp. A missing one
                // throws JSONException, which is rethrown as IOException with state FAILED.
                Playlist loaded = new Playlist(object.getString("id"), object.optString("name", null));
                loaded.creator = object.optString("creator", null);
                loaded.location = object.optString("location", null);
                loaded.info = object.optString("info", null);
                loaded.image = object.optString("image", null);
                loaded.title = object.optString("title", null);
                loaded.description = object.optString("description", null);
                loaded.subtitle = object.optString("subtitle", null);
                loaded.artwork = object.optString("artwork", null);
                JSONArray tracks = object.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    loaded.tracks.add(new AudioItem(track.optString("title", null), track.getString("path"),
                            track.optString("description", null), track.optString("trackType", null)));
                }
                timestamp = object.getLong("timestamp");
                // The field is replaced only after every entry has parsed. A failed load therefore
                // leaves both the earlier playlist and the earlier timestamp in place.
                playlist = loaded;
                moveTo(State.DONE);
            } catch (JSONException e) {
                moveTo(State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                moveTo(State.FAILED);
                throw e;
            }
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata from tracks given as parallel
     * arrays; cancel() stops adding them.
     */
    public static class PlaylistExpander {
        public String creator;
        public String location;
        public String info;
        public String image;
        public String title;
        public String description;
        public String subtitle;
        public String artwork;
        private final Playlist playlist;
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * The titles, descriptions and trackTypes arrays must be at least as long as files; track
         * i takes index i from each. Only a PENDING expander moves to RUNNING, so a cancelled one
         * stays cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (state == PlaylistLoader.State.PENDING) {
                state = PlaylistLoader.State.RUNNING;
            }
            // Because state is volatile, a cancel from another thread is seen here and stops the
            // loop before the next track. Tracks already added remain.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /**
         * Metadata is copied onto the same Playlist on every call, so repeated builds return one
         * shared instance. A cancelled expander still returns the tracks added before the cancel,
         * and its state stays CANCELLED.
         */
        public Playlist build() {
            playlist.creator = creator;
            playlist.location = location;
            playlist.info = info;
            playlist.image = image;
            playlist.title = title;
            playlist.description = description;
            playlist.subtitle = subtitle;
            playlist.artwork = artwork;
            if (!isCancelled()) {
                state = PlaylistLoader.State.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
