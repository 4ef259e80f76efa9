/*
 * Drives PlaylistManager through a ServiceRelay with LOAD, EXPAND, SAVE and CANCEL intents. It
 * checks the broadcasts, the static current playlist that AudioService shares, and the status that
 * readStatus reports to an outside caller. write() creates playlist files in the app's private
 * files directory, and setUp clears the static playlist so that no test sees another's playlist.
 * The cancel test calls a manager instance directly so that CANCEL is handled before the work it
 * ends.
 */
package com.mivira.musik90s;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.text.format.DateUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Action and broadcast names are built from the manager's own prefix, so they stay in step
     * with the names it sends.
     */
    private static final String PREFIX = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivira.musik90s.PlaylistManager.extra.";

    private Context context;
    private ServiceRelay relay;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        relay = new ServiceRelay(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        // The current playlist is static, so it is cleared here to keep one test's playlist out of
        // the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * Writes a playlist file: a timestamp line, then id, name, description and three more header
     * lines, then one line per track holding file, title, description and type separated by tabs.
     */
    private void write(String filename, long timestamp, String... tracks) throws IOException {
        try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            out.write((timestamp + "\nid-90s\nNineties\nThe best of\ncover.png\npop\n2\n" + String.join("\n", tracks)).getBytes("UTF-8"));
        }
    }

    private Intent intent(String action) {
        return new Intent(PREFIX + "action." + action, null, context, PlaylistManager.class);
    }

    private String status(String broadcast, int index) {
        return relay.received(PREFIX + "broadcast." + broadcast).get(index).getStringExtra(EXTRA + "STATUS");
    }

    private static PlaylistStatus lastStatus() {
        // Reads the status through a new ContextWrapper, the way a separate caller would see it,
        // rather than through the manager.
        return PlaylistManager.readStatus(new ContextWrapper(RuntimeEnvironment.getApplication()));
    }

    /**
     * EXPAND names the four string-array resources that hold the app's track files, titles,
     * descriptions and types.
     */
    private Intent expand() {
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types);
    }

    @Test
    public void loadBroadcastsTheSavedPlaylist() throws IOException {
        write("hits", System.currentTimeMillis(), "one.mp3\tOne\tFirst\taudio", "two.mp3\tTwo\tSecond\taudio");
        // A file stamped now loads as FRESH, and the same playlist object becomes both the
        // manager's current playlist and AudioService.playlist.
        relay.start(PlaylistManager.createLoadIntent(context, "hits"));

        assertEquals("id-90s", relay.received(PREFIX + "broadcast.PLAYLIST_LOADED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertEquals("Two", playlist.tracks.get(1).title);
        assertSame(playlist, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, lastStatus());
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndUnnamedFiles() throws IOException {
        // old is two days old, absent has no file, broken's track line has no tabs, and the last
        // filename is empty. The first three send PLAYLIST_NOT_LOADED with STALE, NOT_FOUND and
        // ERROR_LOADING in that order, no playlist is set, and the final status is ERROR_LOADING.
        write("old", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        write("broken", System.currentTimeMillis(), "no tabs here");
        relay.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old"));
        relay.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "absent"));
        relay.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "broken"));
        relay.start(intent("LOAD").putExtra(EXTRA + "FILENAME", ""));

        assertEquals("STALE", status("PLAYLIST_NOT_LOADED", 0));
        assertEquals("NOT_FOUND", status("PLAYLIST_NOT_LOADED", 1));
        assertEquals("ERROR_LOADING", status("PLAYLIST_NOT_LOADED", 2));
        assertEquals("ERROR_LOADING", status("ERROR", 0));
        assertNull(PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.ERROR_LOADING, lastStatus());
    }

    @Test
    public void expandAddsTheAppTracksKeepsTheMetadataAndSavesAfter() throws IOException {
        write("hits", System.currentTimeMillis(), "one.mp3\tOne\tFirst\taudio");
        relay.start(PlaylistManager.createLoadIntent(context, "hits"));
        // Expanding after a load keeps the loaded file's description, ends with as many tracks as
        // the resource array holds, and, with SAVE_AFTER_EXPANDING, writes the result to expanded.
        relay.start(expand().putExtra(EXTRA + "FILENAME", "expanded").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));

        assertEquals("id-90s", relay.received(PREFIX + "broadcast.PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = PlaylistManager.getCurrentPlaylist();
        assertSame(playlist, AudioService.playlist);
        assertEquals("The best of", playlist.description);
        String[] files = context.getResources().getStringArray(R.array.track_files);
        assertEquals(files.length, playlist.tracks.size());
        assertEquals(files[2], playlist.tracks.get(2).file);

        assertEquals("expanded", relay.received(PREFIX + "broadcast.PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        // Reading expanded back through Playlist.Storage gives the same number of tracks, so the
        // save wrote every track.
        Playlist.Storage storage = new Playlist.Storage();
        storage.load(context, "expanded");
        assertEquals(files.length, new Playlist(storage, context).tracks.size());
    }

    @Test
    public void expandWithoutAPlaylistIsAnError() {
        // Without a current playlist an expand ends in an ERROR broadcast with ERROR_EXPANDING.
        relay.start(expand());
        assertEquals("ERROR_EXPANDING", status("ERROR", 0));
    }

    @Test
    public void saveWritesTheCurrentPlaylistThatLoadReadsBack() {
        // Saving with no current playlist gives ERROR_SAVING; a playlist built with
        // Playlist.Expander saves once and loads back with its id and track description.
        relay.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "nothing"));
        assertEquals("ERROR_SAVING", status("ERROR", 0));

        Playlist playlist = new Playlist.Expander("id-new", "New").addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"Ay"}, new String[] {"audio"}).build();
        PlaylistManager.setCurrentPlaylist(playlist);
        relay.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "new"));
        assertEquals(1, relay.received(PREFIX + "broadcast.PLAYLIST_SAVED").size());

        relay.start(PlaylistManager.createLoadIntent(context, "new"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("id-new", loaded.id);
        assertEquals("Ay", loaded.tracks.get(0).description);
    }

    @Test
    public void cancelEndsTheLoadAndTheExpand() throws IOException {
        write("hits", System.currentTimeMillis());
        // The manager is built directly so that CANCEL goes through onStartCommand and the later
        // work through onHandleIntent on the same instance. The CANCEL that comes first makes the
        // load end as CANCELLED_LOADING without setting a playlist, and the expand that follows
        // ends as CANCELLED_EXPANDING.
        PlaylistManager manager = Robolectric.buildIntentService(PlaylistManager.class).create().get();
        manager.onStartCommand(intent("CANCEL"), 0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(context, "hits"));
        assertNull(PlaylistManager.getCurrentPlaylist());
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        manager.onHandleIntent(expand());
        relay.run();

        assertEquals("CANCELLED_LOADING", status("ERROR", 0));
        assertEquals("CANCELLED_EXPANDING", status("ERROR", 1));
    }

    @Test
    public void anExpandThatDiesLeavesExpandingForCallers() {
        // EXPAND without its resource extras throws Resources.NotFoundException out of the
        // handler. The stored status stays EXPANDING, so all three caller checks still report an
        // expand in progress.
        PlaylistManager.setCurrentPlaylist(new Playlist.Expander("id", "name").build());
        try {
            relay.start(intent("EXPAND"));
            fail();
        } catch (Resources.NotFoundException expected) {
        }
        ContextWrapper caller = new ContextWrapper(RuntimeEnvironment.getApplication());
        assertTrue(PlaylistManager.isExpanding(caller));
        assertTrue(PlaylistManager.isLoadingOrExpanding(caller));
        assertTrue(PlaylistManager.isSavingOrExpanding(caller));
    }
}
