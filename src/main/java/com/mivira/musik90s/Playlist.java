/*
 * Playlist data plus two cancellable jobs that produce it: Storage reads or writes the line-based
 * private file, and Expander assembles a playlist from parallel string arrays. Both extend Task,
 * whose volatile state another thread may set to CANCELLED while the job runs; the jobs check it
 * between steps and then leave FINISHED unset. Track fields are final, while the playlist metadata
 * fields are public and mutable.
 */
package com.mivira.musik90s;

import android.content.Context;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, metadata and tracks.
 */
public class Playlist {
    public String id;
    public String name;
    public String description = "";
    public String coverImage = "";
    public String category = "";
    public String version = "";
    /**
     * The reference is final, but the list's contents change as Storage and Expander add tracks.
     */
    public final List<Track> tracks = new ArrayList<>();

    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * Private, so outside code gets a playlist only through a Storage or an Expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Makes a playlist from what a Storage loaded.
     */
    public Playlist(Storage storage, Context context) {
        // The Storage must have finished a load or been built with a playlist; otherwise its
        // playlist field is null.
        this(storage.playlist.id, storage.playlist.name);
        description = storage.playlist.description;
        coverImage = storage.playlist.coverImage;
        category = storage.playlist.category;
        version = storage.playlist.version;
        // Copies the track references into this playlist's own list, so adding to one list later
        // doesn't change the other.
        tracks.addAll(storage.playlist.tracks);
    }

    /**
     * A job that another thread may cancel through its state.
     */
    public abstract static class Task {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so a cancel from another thread is seen by the loop that polls isCancelled.
         */
        public volatile State state = State.PENDING;

        public void cancel() {
            // Only sets the flag; a job stops at its next isCancelled check.
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Loads a playlist from, or saves one to, a private file of the app: a line each for the time
     * of saving, id, name, description, cover image, category and version, then a line a track
     * with its file, title, description and type separated by tabs.
     */
    public static class Storage extends Task {
        /**
         * When the loaded playlist was saved, in ms.
         */
        public long timestamp;
        /**
         * Filled by load or by the constructor that takes a playlist; save needs it set.
         */
        private Playlist playlist;

        public Storage() {
        }

        public Storage(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A load stops when it sees
         * CANCELLED.
         */
        public void load(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"))) {
                // The header lines go through readLine, which throws EOFException on a short file;
                // that is marked FAILED and rethrown below.
                timestamp = Long.parseLong(readLine(reader));
                playlist = new Playlist(readLine(reader), readLine(reader));
                playlist.description = readLine(reader);
                playlist.coverImage = readLine(reader);
                playlist.category = readLine(reader);
                playlist.version = readLine(reader);
                // Cancellation is checked before each track line, so a cancelled load keeps the
                // tracks read so far and its state stays CANCELLED.
                for (String line; !isCancelled() && (line = reader.readLine()) != null; ) {
                    // Limit -1 keeps trailing empty fields, so a line a.mp3, tab, Title, tab, tab
                    // still yields four fields, two of them empty; fewer than four fields throws
                    // ArrayIndexOutOfBoundsException.
                    String[] fields = line.split("\t", -1);
                    playlist.tracks.add(new Track(fields[0], fields[1], fields[2], fields[3]));
                }
            } catch (IOException | RuntimeException e) {
                // A cancelled load keeps CANCELLED rather than FAILED.
                if (!isCancelled()) state = State.FAILED;
                if (e instanceof IOException) throw (IOException) e;
                // RuntimeExceptions such as a bad timestamp or a short track line are wrapped, so
                // callers handle one exception type.
                throw new IOException("Unreadable playlist " + filename, e);
            }
            if (!isCancelled()) state = State.FINISHED;
        }

        private static String readLine(BufferedReader reader) throws IOException {
            String line = reader.readLine();
            if (line == null) throw new EOFException();
            return line;
        }

        public void save(Context context, String filename) throws IOException {
            // save never checks isCancelled, so once started it writes to the end.
            state = State.RUNNING;
            try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                // The time written first is what load reads into timestamp for the staleness
                // check. Values must not contain line breaks, and track fields no tabs, or load
                // reads the fields out of place.
                writer.write(System.currentTimeMillis() + "\n" + playlist.id + "\n" + playlist.name + "\n" + playlist.description + "\n"
                        + playlist.coverImage + "\n" + playlist.category + "\n" + playlist.version + "\n");
                for (Track track : playlist.tracks) {
                    writer.write(track.file + "\t" + track.title + "\t" + track.description + "\t" + track.type + "\n");
                }
            }
            // Reached only when writing and closing succeeded; an exception leaves the state at
            // RUNNING.
            state = State.FINISHED;
        }
    }

    /**
     * Builds a playlist with the given id and name, the metadata set on it and the tracks added.
     */
    public static class Expander extends Task {
        public String description;
        public String coverImage;
        public String category;
        public String version;
        /**
         * Built in the constructor; addTracks and build fill this same instance.
         */
        private final Playlist playlist;

        public Expander(String id, String name) {
            playlist = new Playlist(id, name);
        }

        /**
         * The four arrays are parallel: entry i of each describes track i.
         */
        public Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = State.RUNNING;
            // Every array must be at least as long as files, or an ArrayIndexOutOfBoundsException
            // is thrown; a cancel stops the loop and keeps the tracks added so far.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            // Returning this lets addTracks chain straight into build.
            return this;
        }

        public Playlist build() {
            // Metadata is copied from the public fields only now, so they must be set before
            // build; any left unset become null.
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.category = category;
            playlist.version = version;
            // A cancelled expander still returns its partial playlist, so callers check
            // isCancelled themselves.
            if (!isCancelled()) state = State.FINISHED;
            return playlist;
        }
    }
}
