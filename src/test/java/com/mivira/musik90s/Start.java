/*
 * Runs the app's cache and playlist services as one scripted sequence and dumps what they report.
 * Each `relay.start` call drains every service it triggers before returning, so the steps run
 * strictly in order. Those steps are start, then an optional download, then load, expand and save.
 * The relay is built first with every action to record, and the broadcasts it collects across all
 * steps are printed at the end. The `url` and `playlist` system properties decide which optional
 * steps run.
 */
package com.mivira.musik90s;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start on its host, with Robolectric standing in for Android: starts AudioCacheService,
 * downloads the track at -Durl into the cache, loads the playlist file at -Dplaylist, expands it
 * with the app's track arrays and saves it, and prints every local broadcast that comes back.
 * Not a test: it runs only when named, as in the README.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Action and extra names are formed by appending a suffix to these prefixes.
     */
    private static final String CACHE = "com.mivira.musik90s.AudioCache.broadcast.";
    private static final String PLAYLISTS = PlaylistManager.getActionPrefix();
    private static final String EXTRA = "com.mivira.musik90s.PlaylistManager.extra.";

    @Test
    public void start() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Only the actions listed here are recorded; a broadcast of any other action is dropped
        // silently.
        ServiceRelay relay = new ServiceRelay(CACHE + "STATUS_CHANGE", CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE",
                CACHE + "ERROR", CACHE + "CANCELLED", CACHE + "DELETED", CACHE + "LOADED", CACHE + "SAVED",
                PLAYLISTS + "broadcast.PLAYLIST_LOADED", PLAYLISTS + "broadcast.PLAYLIST_NOT_LOADED", PLAYLISTS + "broadcast.PLAYLIST_EXPANDED",
                PLAYLISTS + "broadcast.PLAYLIST_SAVED", PLAYLISTS + "broadcast.ERROR");
        // The cache service is started before any download is sent to it.
        relay.start(new Intent("com.mivira.musik90s.AudioCache.action.START", null, context, AudioCacheService.class));
        String url = System.getProperty("url");
        if (url != null) {
            // The URL travels in the FROM_URI extra; when `url` is unset this step is skipped.
            relay.start(new Intent("com.mivira.musik90s.AudioCache.action.DOWNLOAD", null, context, AudioCacheService.class)
                    .putExtra("com.mivira.musik90s.extra.FROM_URI", url));
        }
        String playlist = System.getProperty("playlist");
        if (playlist != null) {
            // the manager reads and writes the app's private files
            String name = new File(playlist).getName();
            // The copy keeps the file's base name and overwrites any earlier copy in the app's
            // private files, so a rerun starts from the given file.
            Files.copy(new File(playlist).toPath(), context.getFileStreamPath(name).toPath(), StandardCopyOption.REPLACE_EXISTING);
            relay.start(PlaylistManager.createLoadIntent(context, name));
            // The four array resource ids are passed in extras, and the manager reads the tracks
            // from them.
            relay.start(new Intent(PLAYLISTS + "action.EXPAND", null, context, PlaylistManager.class)
                    .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files).putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                    .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions).putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types));
            // Saving under the same name overwrites the copy made above, and that is the path
            // printed next.
            relay.start(new Intent(PLAYLISTS + "action.SAVE", null, context, PlaylistManager.class)
                    .putExtra(EXTRA + "FILENAME", name));
            System.out.println("saved playlist: " + context.getFileStreamPath(name));
        }
        // Broadcasts appear in arrival order across all steps, each with its extras on indented
        // lines below it.
        for (Intent intent : relay.broadcasts) {
            StringBuilder line = new StringBuilder(intent.getAction());
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet()) line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            System.out.println(line);
        }
    }
}
