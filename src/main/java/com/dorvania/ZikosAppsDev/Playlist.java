package com.dorvania.ZikosAppsDev;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and the index of the current one
 */
public class Playlist {
    /**
     * One track of a playlist
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String title;
    public String description;
    // Index of the current track
    public int position;
    public String originId;
    public List<Track> tracks = new ArrayList<>();

    /**
     * Only Storage and Expander create empty playlists.
     */
    private Playlist() {
    }

    /**
     * Build a playlist from what a storage loaded
     *
     * @param storage The storage that loaded the playlist
     * @param context The context the playlist was loaded in
     */
    public Playlist(Storage storage, Context context) {
        // The track list is copied, so later changes to this playlist's list don't reach the
        // storage.
        copy(storage.playlist);
    }

    /**
     * Take the fields of the given playlist, with a copy of its track list
     *
     * @param from The playlist to copy
     */
    private void copy(Playlist from) {
        id = from.id;
        title = from.title;
        description = from.description;
        position = from.position;
        originId = from.originId;
        // Track fields are final, so sharing Track objects is enough; only the list is copied.
        tracks = new ArrayList<>(from.tracks);
    }

    /**
     * Loads a playlist from, or saves a copy of one to, a JSON file in the app's files directory
     */
    public static class Storage {
        public enum State {
            READY,
            RUNNING,
            CANCELLED,
            FAILED,
            FINISHED
        }

        // Set to CANCELLED from another thread to stop a running load
        public volatile State state = State.READY;
        // When the playlist was saved, in milliseconds since the epoch
        public long timestamp;
        // What was loaded, or the copy to save
        private final Playlist playlist = new Playlist();

        /**
         * A storage to load a playlist with
         */
        public Storage() {
        }

        /**
         * A storage to save a copy of the given playlist with
         *
         * @param playlist The playlist to save
         */
        public Storage(Playlist playlist) {
            // The storage keeps its own copy, so later edits to the given playlist are not saved.
            this.playlist.copy(playlist);
        }

        /**
         * @return whether or not the load has been cancelled
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Load the playlist and the time it was saved from the given file
         * A cancelled load stops where it is
         *
         * @param context The context whose files directory is read from
         * @param filename The name of the file
         * @throws IOException if the file can't be read; FileNotFoundException if there is none
         */
        public void load(Context context, String filename) throws IOException {
            // A storage cancelled before load does nothing, throws nothing and stays CANCELLED.
            if (!isCancelled()) {
                state = State.RUNNING;
                try {
                    FileInputStream in = context.openFileInput(filename);
                    byte[] data;
                    try {
                        // The whole file is read in one go, sized from the channel. readFully
                        // throws EOFException if fewer bytes arrive.
                        data = new byte[(int) in.getChannel().size()];
                        new DataInputStream(in).readFully(data);
                    } finally {
                        in.close();
                    }

                    JSONObject object = new JSONObject(new String(data, "UTF-8"));
                    // timestamp and tracks are required; a missing one throws and the state
                    // becomes FAILED. The other fields fall back to null, and position to 0.
                    timestamp = object.getLong("timestamp");
                    playlist.id = object.optString("id", null);
                    playlist.title = object.optString("title", null);
                    playlist.description = object.optString("description", null);
                    playlist.position = object.optInt("position");
                    playlist.originId = object.optString("originId", null);
                    JSONArray array = object.getJSONArray("tracks");
                    // A cancel between tracks leaves the tracks read so far, with no exception.
                    for (int i = 0; i < array.length() && !isCancelled(); i++) {
                        JSONObject track = array.getJSONObject(i);
                        // Tracks are appended to the list, and load never clears it.
                        playlist.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                                track.optString("description", null), track.optString("type", null)));
                    }
                } catch (IOException | JSONException e) {
                    // FAILED is set before the error leaves; JSON errors are wrapped as
                    // IOException.
                    state = State.FAILED;
                    throw e instanceof IOException ? (IOException) e : new IOException(e);
                }
                // A load cancelled midway stays CANCELLED even if every track was read.
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            }
        }

        /**
         * Save the playlist, stamped with the current time, to the given file
         *
         * @param context The context whose files directory is written to
         * @param filename The name of the file
         * @throws IOException if the file can't be written
         */
        public void save(Context context, String filename) throws IOException {
            // Save ignores cancellation: it always goes RUNNING, then FINISHED or FAILED.
            state = State.RUNNING;
            try {
                // The timestamp is updated even if the write later fails.
                timestamp = System.currentTimeMillis();
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                // JSONObject.put with a null value removes the key, so null fields are left out,
                // and load reads them back as null.
                String text = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("position", playlist.position)
                        .put("originId", playlist.originId)
                        .put("tracks", array)
                        .toString(2);

                // MODE_PRIVATE replaces any existing file.
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(text.getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (IOException | JSONException e) {
                state = State.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist from the tracks of another with tracks added
     */
    public static class Expander {
        public enum State {
            READY,
            RUNNING,
            CANCELLED,
            FINISHED
        }

        // Set to CANCELLED from another thread to stop a running expansion
        public volatile State state = State.READY;
        public String title;
        public String description;
        public int position;
        public String originId;
        private final String id;
        private final List<Track> tracks;

        /**
         * @param id The ID of the playlist being expanded
         * @param tracks The tracks to add to; they are copied, not changed
         */
        public Expander(String id, List<Track> tracks) {
            this.id = id;
            // The caller's list is copied and never changed; null gives an empty list.
            this.tracks = tracks != null ? new ArrayList<>(tracks) : new ArrayList<Track>();
        }

        /**
         * Append one track per file, with the title, description and type at the same index;
         * empty where an array is shorter. Stops once cancelled
         *
         * @param files The track files
         * @param titles The track titles
         * @param descriptions The track descriptions
         * @param trackTypes The track types
         * @return this expander
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // A cancelled expander stays CANCELLED and adds nothing.
            if (!isCancelled()) {
                state = State.RUNNING;
            }
            // files must not be null; the other arrays may be null or shorter. For example, with 3
            // files and 1 title, tracks 2 and 3 get the title "".
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], itemAt(titles, i), itemAt(descriptions, i), itemAt(trackTypes, i)));
            }

            return this;
        }

        /**
         * @param items An array
         * @param index An index
         * @return the item at the index; the empty string past the array's end
         */
        private static String itemAt(String[] items, int index) {
            // A missing item gives "", not null as Storage.load gives for missing fields.
            return items != null && index < items.length ? items[index] : "";
        }

        /**
         * @return the expanded playlist
         */
        public Playlist build() {
            Playlist ret = new Playlist();
            ret.id = id;
            ret.title = title;
            ret.description = description;
            ret.position = position;
            ret.originId = originId;
            // The list is copied, so later addTracks calls don't change a built playlist.
            ret.tracks = new ArrayList<>(tracks);
            // build still works after a cancel and returns the tracks added so far.
            if (!isCancelled()) {
                state = State.FINISHED;
            }

            return ret;
        }

        /**
         * Stop the expansion
         */
        public void cancel() {
            state = State.CANCELLED;
        }

        /**
         * @return whether or not the expansion has been cancelled
         */
        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }
}
