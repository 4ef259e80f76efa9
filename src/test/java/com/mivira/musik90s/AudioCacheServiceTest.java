/*
 * Exercises AudioCacheService against a loopback HTTP server that setUp starts, with intents sent
 * through a ServiceRelay that records the service's broadcasts. The server answers .mp3 paths with
 * a fixed audio body and other paths with HTML, and answers any path starting with /missing with
 * 404. setUp delivers START and keeps the instance it created, so each test can mix intents with
 * direct calls on that service. Assertions read broadcast extras, files on disk, the cache index
 * files and the map's items. Two tests use AudioCacheMap and AudioCacheLoader on their own,
 * checking LRU eviction and merging one cache file into another.
 */
package com.mivira.musik90s;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes that intent(), extras() and the relay's action list complete with a name such as
     * DOWNLOAD, DOWNLOADED or TO_PATH, so they have to match the strings the service uses.
     */
    private static final String ACTION = "com.mivira.musik90s.AudioCache.action.";
    private static final String BROADCAST = "com.mivira.musik90s.AudioCache.broadcast.";
    private static final String EXTRA = "com.mivira.musik90s.extra.";
    /**
     * Body served for every .mp3 path: its length of 40000 is sent as the Content-Length, and
     * every downloaded file is compared byte for byte with it.
     */
    private static final byte[] AUDIO = new byte[40000];

    private HttpServer server;
    private String base;
    private Context context;
    private ServiceRelay relay;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, and base is built from the port actually
        // bound, so no fixed port can clash between runs.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The content type follows the path's ending, and the status code follows its start,
            // so /missing.mp3 answers 404 with audio/mpeg and the audio body, while /page answers
            // 200 with text/html.
            byte[] body = path.endsWith(".mp3") ? AUDIO : "<html></html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".mp3") ? "audio/mpeg" : "text/html; charset=utf-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        context = RuntimeEnvironment.getApplication();
        // The relay is given the six broadcast actions that the tests later read back through
        // received() and extras().
        relay = new ServiceRelay(BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "ERROR",
                BROADCAST + "DELETED", BROADCAST + "LOADED", BROADCAST + "SAVED");
        // START is delivered first, and the instance it created is kept so that tests can call the
        // service directly as well as through intents.
        relay.start(intent("START"));
        service = relay.service(AudioCacheService.class).get();
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once; each test starts its own server on a new port.
        server.stop(0);
    }

    /**
     * Explicit intent aimed at AudioCacheService, with ACTION plus the given name as its action
     * and no data URI.
     */
    private Intent intent(String action) {
        return new Intent(ACTION + action, null, context, AudioCacheService.class);
    }

    /**
     * Asks the service to download the given URI through a DOWNLOAD intent carrying FROM_URI.
     */
    private void download(String uri) {
        relay.start(intent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
    }

    /**
     * Collects one string extra from every recorded broadcast of the given kind, in the order the
     * broadcasts were received; an intent that lacks the extra contributes null.
     */
    private List<String> extras(String broadcast, String extra) {
        List<String> result = new ArrayList<>();
        for (Intent intent : relay.received(BROADCAST + broadcast)) result.add(intent.getStringExtra(EXTRA + extra));
        return result;
    }

    @Test
    public void startCreatesTheNotificationChannel() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // audio_cache has to be the id of the channel the service creates when it handles START.
        assertNotNull(manager.getNotificationChannel("audio_cache"));
    }

    @Test
    public void downloadCachesTracksSavesTheIndexAndAnswersAlreadyInCache() throws Exception {
        // Switching to downloads first means the index that is written after each download is the
        // file downloads in the app's files directory.
        service.switchCacheMap("downloads", false);
        download(base + "a.mp3");
        download(base + "b.mp3");

        // Two downloads give two DOWNLOADED broadcasts, and each TO_PATH lies under the cache
        // directory and holds exactly the served bytes.
        List<String> paths = extras("DOWNLOADED", "TO_PATH");
        assertEquals(2, paths.size());
        for (String path : paths) {
            assertTrue(path.startsWith(service.getCacheDirectory()));
            assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        }
        assertTrue(service.isItemSaved(base + "a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(base + "b.mp3").status);
        String index = new String(Files.readAllBytes(context.getFileStreamPath("downloads").toPath()));
        assertTrue(index.contains(base + "a.mp3") && index.contains(base + "b.mp3"));

        // A repeated request for a.mp3 is answered with ALREADY_IN_CACHE and the same path as its
        // first DOWNLOADED broadcast, and afterwards the service has stopped its foreground state.
        download(base + "a.mp3");
        assertEquals(paths.get(0), extras("ALREADY_IN_CACHE", "TO_PATH").get(0));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadEndsInErrorForHtmlAndHttpErrorsAndIsRefusedOffline() {
        // /page is served as text/html and /missing.mp3 as 404, so both end as ERROR broadcasts
        // whose messages appear in request order, and no DOWNLOADED broadcast is sent.
        download(base + "page");
        download(base + "missing.mp3");
        assertEquals("[Unacceptable content type text/html; charset=utf-8, HTTP 404 Not Found]", extras("ERROR", "ERROR_MESSAGE").toString());
        assertEquals(CacheItem.Status.ERROR, service.getItem(base + "page").status);
        assertTrue(relay.received(BROADCAST + "DOWNLOADED").isEmpty());

        // With no active network a direct download call returns false and the service stops its
        // foreground state.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.download(base + "a.mp3", false, false, null));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() {
        download(base + "a.mp3");
        download(base + "b.mp3");
        String path = service.getItemFilePath(base + "a.mp3");
        String other = service.getItemFilePath(base + "b.mp3");
        assertTrue(new File(path).exists());

        // a.mp3 is removed through a DELETE intent and b.mp3 by a direct delete call; after
        // relay.run() the DELETED paths list a.mp3 before b.mp3, and both files are gone.
        relay.start(intent("DELETE").putExtra(EXTRA + "FROM_URI", base + "a.mp3"));
        assertTrue(service.delete(base + "b.mp3"));
        relay.run();
        assertEquals(Arrays.asList(path, other), extras("DELETED", "TO_PATH"));
        assertFalse(new File(path).exists() || new File(other).exists());
        // Deleting an item also clears its saved flag.
        assertFalse(service.isItemSaved(base + "a.mp3"));
    }

    @Test
    public void savedCacheLoadsBackAndMissingOrCorruptFileIsAnError() throws Exception {
        service.setItemSaved("track://one", true);
        relay.start(intent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved"));
        assertEquals("saved", extras("SAVED", "FILENAME").get(0));
        // a plain load of a file that is not the current one ends without being applied
        relay.start(intent("LOAD_CACHE").putExtra(EXTRA + "FILENAME", "saved"));

        // as in a new process: only the file holds the items
        AudioCacheService.putCacheMap("saved", null);
        // With no map held in memory for saved, the item is absent right after the switch and
        // present only once relay.run() has finished the load from the file.
        service.switchCacheMap("saved", false);
        assertFalse(service.isItemSaved("track://one"));
        relay.run();
        assertEquals("saved", extras("LOADED", "FILENAME").get(0));
        assertTrue(service.isItemSaved("track://one"));

        // never-saved has no file, and corrupt holds a line whose size field is not a number; each
        // switch ends in an ERROR broadcast with an empty FILE extra, so the only LOADED broadcast
        // is the one for saved.
        service.switchCacheMap("never-saved", false);
        relay.run();
        Files.write(context.getFileStreamPath("corrupt").toPath(), "track://one\tno size".getBytes());
        service.switchCacheMap("corrupt", false);
        relay.run();
        assertEquals("[, ]", extras("ERROR", "FILE").toString());
        assertEquals(1, relay.received(BROADCAST + "LOADED").size());
    }

    @Test
    public void mapPastItsCapacityDeletesTheLeastRecentlyUsedFile() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Capacity 2, with a callback that records each eviction as the URI followed by the result
        // of deleting its file.
        AudioCacheMap map = new AudioCacheMap(2, (uri, path, result) -> deleted.add(uri + " " + result));
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] {"track://1", "track://2"}) {
            map.setItemSaved(uri, true);
            assertTrue(new File(map.getItemFilePath(uri)).createNewFile());
        }
        map.getItem("track://1");
        map.setItemSaved("track://3", true);

        assertEquals("[track://2 true]", deleted.toString());
        assertTrue(new File(map.getItemFilePath("track://1")).exists());
        assertFalse(map.isItemLoaded("track://2"));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        // The file old is written directly by a separate map, without going through the service.
        AudioCacheMap old = new AudioCacheMap(8, null);
        old.setItemSaved("track://old", true);
        File oldFile = context.getFileStreamPath("old");
        old.writeTo(oldFile);
        service.switchCacheMap("current", false);
        service.setItemSaved("track://new", true);

        relay.start(new Intent(context, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        assertTrue(extras("LOADED", "FILENAME").contains("old"));
        assertTrue(service.isItemSaved("track://old") && service.isItemSaved("track://new"));
        assertFalse(oldFile.exists());
    }

    @Test
    public void downloadTaggedWithAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is started while first is current and the test then switches to second; the
        // item is recorded in first's index file and not in the map for second.
        service.switchCacheMap("first", false);
        relay.run();
        service.download(base + "c.mp3", false, false, null);
        service.switchCacheMap("second", false);
        relay.run();

        assertEquals(base + "c.mp3", extras("DOWNLOADED", "FROM_URI").get(0));
        assertFalse(service.isItemLoaded(base + "c.mp3"));
        String first = new String(Files.readAllBytes(context.getFileStreamPath("first").toPath()));
        // An index line holds the URI, a tab and the item's file path.
        assertTrue(first.contains(base + "c.mp3\t" + service.getItemFilePath(base + "c.mp3")));
    }

    @Test
    public void boundClientReadsItemsAndHearsStatusChanges() {
        // onBind returns a ServiceBinder, and the test uses the service only through the
        // AudioCacheApi interface, as a bound client would.
        AudioCacheApi api = ((ServiceBinder<AudioCacheService>) service.onBind(intent("BIND"))).getService();
        List<String> heard = new ArrayList<>();
        api.setStatusListener((uri, status) -> heard.add(uri + " " + status));
        // Setting the size and status creates the item and notifies the listener before the call
        // returns, with the URI and the new status.
        api.setItemSizeAndStatus("track://x", 10, CacheItem.Status.QUEUED);

        assertEquals("[track://x QUEUED]", heard.toString());
        assertEquals(10, api.getItem("track://x").size);
        assertTrue(api.isItemLoaded("track://x"));
        // The download path is the item's file path with .tmp appended.
        assertEquals(api.getItemFilePath("track://x") + ".tmp", api.getItemDownloadPath("track://x"));
    }
}
