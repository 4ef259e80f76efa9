/*
 * Runs playlist jobs: LOAD reads a saved playlist through Playlist.Storage, EXPAND rebuilds the
 * current playlist from string-array resources through Playlist.Expander and may save it, and SAVE
 * writes the current playlist. Every outcome goes out as a local broadcast and as a status
 * mirrored into shared preferences. The loaded or expanded playlist is kept in the static
 * currentPlaylist and handed to AudioService, so EXPAND and SAVE depend on an earlier successful
 * LOAD or EXPAND. CANCEL is acted on in onStartCommand on the main thread, through the loader and
 * expander fields the worker is using.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on its worker thread. Each
 * status change is written to shared preferences, so the static readStatus checks report the last
 * known status even when no instance exists.
 */
public class PlaylistManager extends IntentService {
    /**
     * Every action and broadcast name starts with getActionPrefix(). Senders and receivers must
     * build names the same way to match.
     */
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    /**
     * LOADED carries FILENAME and PLAYLIST_ID, NOT_LOADED carries STATUS and FILENAME, EXPANDED
     * carries PLAYLIST_ID, SAVED carries FILENAME, and ERROR carries STATUS plus whichever of
     * FILENAME and PLAYLIST_ID is known.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own fixed prefix rather than getActionPrefix(), so senders and
     * receivers must use these exact strings.
     */
    private static final String FILENAME = "com.mivira.musik90s.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS = "com.mivira.musik90s.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS = "com.mivira.musik90s.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID = "com.mivira.musik90s.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * The four resource-id extras name string-array resources; EXPAND reads one array from each,
     * and they default to 0 when absent.
     */
    private static final String FILES_RES_ID = "com.mivira.musik90s.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID = "com.mivira.musik90s.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID = "com.mivira.musik90s.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID = "com.mivira.musik90s.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when FILENAME is not empty.
     */
    private static final String SAVE_AFTER_EXPANDING = "com.mivira.musik90s.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared preferences file that holds the last status under PREF_KEY_STATUS; readStatus and
     * writeStatus both open it by this name.
     */
    private static final String SETTINGS_FILENAME = "com.mivira.musik90s.Audioplayer_1592133421_2d7be77d75.PlaylistManager";
    private static final String PREF_KEY_STATUS = "STATUS";

    /**
     * Static, so it outlives a destroyed service instance within the process; EXPAND and SAVE read
     * it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast goes through it, so nothing can be sent before onCreate
     * runs.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Status
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Playlist storage (loading and saving)
     */
    private volatile Playlist.Storage loader;

    /**
     * Playlist expander
     */
    private volatile Playlist.Expander expander;

    /**
     * Indicates if the operation is cancelled
     */
    private volatile boolean cancelled;

    /**
     * The name passed to super becomes the worker thread's name.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Create a 'load playlist' intent
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // MAX_AGE_MILLISECS is set to 0 here, which turns off the staleness check in loadPlaylist.
        // If the extra is absent, onHandleIntent uses one day instead.
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, PlaylistManager.class);
        intent.putExtra(FILENAME, playlistFilename);
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        // The caller starts the service with this intent, and the outcome arrives as a
        // PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR broadcast.
        return intent;
    }

    /**
     * Returns null on cancel, storage failure, stale data, a missing file or an I/O error. Only a
     * fresh playlist is pushed to AudioService. The Storage goes into a field so onStartCommand
     * and onDestroy can cancel it while it runs.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillis) {
        Playlist result = null;
        // Replaces any earlier Storage, so a cancel only reaches the current job.
        loader = new Playlist.Storage();
        if (loader != null) {
            // The clock is read before the load, so the time the load takes doesn't count toward
            // the playlist's age.
            try {
                // Track the current time so we check if the playlist is stale
                long time = System.currentTimeMillis();
                // Try to load
                loader.load(this, playlistFilename);

                // On cancel or a FAILED state this returns null without changing the status.
                if (loader.isCancelled() || loader.state == Playlist.Storage.State.FAILED) {
                    // A cancelled load returns normally, so it is caught here and onHandleIntent
                    // then sets CANCELLED_LOADING; a failed load throws instead and lands in the
                    // catch blocks below.
                    return result;
                }
                // Check if the loaded playlist is 'stale'
                // A playlist is considered stale if its age is more than
                // maxAgeMillis.
                long age = time - loader.timestamp; // millisec
                // A negative age means the stored timestamp is in the future, and it counts as
                // stale. With maxAgeMillis 86400000 and age 90000000 the playlist is stale. A
                // maxAgeMillis of 0 or less never marks it stale.
                if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis))) {
                    // A stale playlist is neither returned nor handed to AudioService, so
                    // onHandleIntent broadcasts PLAYLIST_NOT_LOADED with STATUS STALE.
                    setStatus(PlaylistStatus.STALE);

                } else {
                    // Create an object to hold the playlist
                    result = new Playlist(loader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // Push the playlist to AudioService
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                // openFileInput throws FileNotFoundException for an absent file; it is caught
                // before the general IOException because it is a subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Covers read errors and the malformed content that Storage.load wraps as
                // IOException.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the last known status
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        // Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
        // stored name is not a PlaylistStatus constant.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Open the settings of the playlist manager
        SharedPreferences prefs = contextWrapper.getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
        // contains() is checked first, so the default given to getString below is not what decides
        // an absent value.
        if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS))) {
            String statusName = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(statusName);
        }

        return result;
    }

    /**
     * Public, so receivers outside this class can build the same action and broadcast names.
     */
    public static String getActionPrefix() {
        return "com.mivira.musik90s.Audioplayer_1592133421_2d7be77d75.PlaylistManager.";
    }

    /**
     * Static, so it is shared by every service instance and caller. It is only set after a
     * successful load or expand.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String playlistFilename) {
        // A null playlist or a null or empty filename gives ERROR_SAVING, and the error broadcast
        // may carry a null filename.
        if ((playlist == null) || (playlistFilename == null) || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        // While the status is SAVING, onDestroy does not cancel the storage object, so a running
        // save is not marked cancelled.
        setStatus(PlaylistStatus.SAVING);
        // Overwrites loader, so after a save the field holds this Storage rather than the last
        // load's.
        loader = new Playlist.Storage(playlist);
        if (loader != null) {
            try {
                // Writes through openFileOutput in private mode, replacing any older file of that
                // name.
                loader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(playlistFilename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFilename, null);
            }
        }
    }

    /**
     * Updates the in-memory status and the persisted copy together.
     */
    private void setStatus(PlaylistStatus value) {
        // status is volatile because onDestroy reads it on the main thread while the worker writes
        // it.
        status = value;
        writeStatus(PREF_KEY_STATUS, value);
    }

    private void broadcastPlaylistSaved(String playlistFilename) {
        // Create intent with the action, category and extra values
        Intent intent = new Intent();
        // FILENAME comes back with the broadcast so receivers know which file was written.
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(FILENAME, playlistFilename);
        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Write a status value to the shared preferences
     */
    private void writeStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(SETTINGS_FILENAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                // The enum name is stored and readStatus turns it back with valueOf, so renaming a
                // PlaylistStatus constant makes older stored values unreadable.
                prefsEditor.putString(key, value.name());
                // commit() writes synchronously, so the status is stored before any broadcast that
                // follows.
                prefsEditor.commit();
            }
        }
    }

    /**
     * Carries the current status so receivers can tell why it failed. FILENAME and PLAYLIST_ID are
     * only added when non-null.
     */
    private void broadcastError(String playlistFilename, String playlistUuid) {
        // Create intent with the action, category and extra values
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read when the intent is built, so callers set it before calling this.
        intent.putExtra(STATUS, status.name());
        if (playlistFilename != null) {
            intent.putExtra(FILENAME, playlistFilename);
        }
        if (playlistUuid != null) {
            intent.putExtra(PLAYLIST_ID, playlistUuid);
        }
        // Broadcast the intent
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Check if the last known status is 'expanding'
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        // Get the last known value for status
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the last known status is 'loading' or 'expanding'
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        // Get the last known value for status
        PlaylistStatus value = readStatus(contextWrapper);
        // Reads shared preferences, so it reflects the last written status even after the service
        // has stopped.
        return ((value == PlaylistStatus.LOADING) || (value == PlaylistStatus.EXPANDING));
    }

    /**
     * Check if the last known status is 'saving' or 'expanding'
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        // Get the last known value for status
        PlaylistStatus value = readStatus(contextWrapper);
        return ((value == PlaylistStatus.SAVING) || (value == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a local broadcast manager instance
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel any potentially running load and expand operations
        if ((status != PlaylistStatus.SAVING) && (loader != null)) {
            // Sets the state directly, as Task.cancel does; only pending or running jobs change,
            // so a finished job keeps FINISHED.
            if ((loader.state == Playlist.Storage.State.PENDING) || (loader.state == Playlist.Storage.State.RUNNING)) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
        }
        // The expander is cancelled whatever the current status is.
        if ((expander != null) && ((expander.state == Playlist.Expander.State.PENDING) || (expander.state == Playlist.Expander.State.RUNNING))) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored.
        if (intent == null) {
            return;
        }

        // An intent with no action or an unknown one matches no branch and does nothing.
        final String action = intent.getAction();
        // Each branch sets its busy status first, so readStatus shows LOADING, EXPANDING or SAVING
        // while work is under way.
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            // Get playlist filename and age limitation from the intent
            final String playlistFilename = intent.getStringExtra(FILENAME);
            final long maxAgeMillis = intent.getLongExtra(MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename fails at once with ERROR_LOADING and an ERROR
            // broadcast, before any Storage is made.
            if ((playlistFilename == null) || ("".equals(playlistFilename))) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFilename, null);
                return;
            }

            // Try to load the playlist
            Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillis);
            // If the operation was cancelled, then abort
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                // Cancellation takes precedence over any playlist loadPlaylist returned: the
                // status becomes CANCELLED_LOADING, an ERROR broadcast is sent, and
                // currentPlaylist is left unchanged.
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFilename, null);
            }
            // Broadcast the result
            else if (playlist != null) {
                // Broadcast
                if (playlist != null) {
                    // Create intent with the action, category and extra values
                    Intent loadIntent = new Intent();
                    loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The current playlist is set before the broadcast so receivers see the new
                    // one through getCurrentPlaylist.
                    setCurrentPlaylist(playlist);
                    // The playlist filename and id
                    loadIntent.putExtra(FILENAME, playlistFilename);
                    // PLAYLIST_ID lets receivers tell which playlist arrived without calling
                    // getCurrentPlaylist.
                    loadIntent.putExtra(PLAYLIST_ID, playlist.id);
                    // Broadcast the intent
                    broadcastManager.sendBroadcast(loadIntent);
                }
                // Only this branch returns early; the other branches reach the end of the method
                // with the same effect.
                return;
            } else {
                // Create intent with the action, category and extra values
                Intent intentError = new Intent();
                intentError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentError.addCategory(Intent.CATEGORY_DEFAULT);
                // The status tells receivers whether the playlist was STALE, NOT_FOUND or failed
                // to load.
                intentError.putExtra(STATUS, status.name());
                intentError.putExtra(FILENAME, playlistFilename);
                // Broadcast the intent
                broadcastManager.sendBroadcast(intentError);
            }
        }
        // Expand
        else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;

            // Get the current playlist
            Playlist oldPlaylist = getCurrentPlaylist();
            // EXPAND works only on the current playlist; without one it fails with ERROR_EXPANDING
            // and an ERROR broadcast carrying no id.
            if (oldPlaylist != null) {
                // Captured up front so the error broadcasts below can still name the playlist.
                String playlistId = oldPlaylist.id;
                // Get parameters from the intent
                int filesResourceId = intent.getIntExtra(FILES_RES_ID, 0);
                // getStringArray on a missing id such as the default 0 throws
                // Resources.NotFoundException, which nothing here catches, so callers must pass
                // all four array ids.
                int titlesResourceId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                // Used only for the optional save; EXPAND itself writes nothing.
                String playlistFilename = intent.getStringExtra(FILENAME);
                // An empty filename disables saving. A null filename still passes this check, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(playlistFilename) && intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false));

                // If the operation is cancelled, abort
                if (cancelled) {
                    // A CANCEL handled before this job started ends it before any resources are
                    // read.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so onStartCommand and onDestroy can cancel it while
                        // tracks are added; the new playlist keeps the old id and name.
                        expander = new Playlist.Expander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            // The expanded playlist takes its tracks only from these arrays; the
                            // old playlist's tracks are not carried over.
                            String[] filenames = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Copies the playlist metadata so the expanded playlist keeps the
                            // description, cover, category and version.
                            expander.description = oldPlaylist.description;
                            expander.coverImage = oldPlaylist.coverImage;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;
                            playlist = expander.addTracks(filenames, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the operation was cancelled, then abort
                if (((expander != null) && (expander.isCancelled()))) {
                    // A cancelled expander still built a partial playlist, which is discarded here
                    // rather than published.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    // EXPANDED is set before AudioService and the broadcast, so a readStatus
                    // during the broadcast no longer reports EXPANDING.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Push the playlist to AudioService
                    AudioService.onPlaylistExpanded(playlist);

                    // Broadcast
                    if (playlist != null) {
                        // Create intent with the action, category and extra values
                        Intent expandIntent = new Intent();
                        expandIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces currentPlaylist before the broadcast, so
                        // a later SAVE writes it.
                        setCurrentPlaylist(playlist);
                        // The playlist id
                        expandIntent.putExtra(PLAYLIST_ID, playlist.id);
                        // Broadcast the intent
                        broadcastManager.sendBroadcast(expandIntent);
                    }

                    // Runs after the EXPANDED broadcast. The save statuses then replace EXPANDED.
                    if (saveAfterExpanding) {
                        // Saves to the same FILENAME; on failure ERROR_SAVING replaces EXPANDED
                        // and an ERROR broadcast follows the EXPANDED one.
                        savePlaylist(playlist, playlistFilename);
                    }
                } else {
                    // Reached when no playlist was built, for example when getResources returned
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
        }
        // Save
        else if (ACTION_SAVE.equals(action)) {
            // Saves whatever getCurrentPlaylist holds; if no load or expand has succeeded it is
            // null and savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            // Get parameters from the intent
            Playlist playlist = getCurrentPlaylist();
            String playlistFilename = intent.getStringExtra(FILENAME);

            // Try to save
            savePlaylist(playlist, playlistFilename);
        }
        // Cancel
        else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand()
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel reaches a load or
     * expand already running on the worker. The cancel intent is still queued and is a no-op in
     * onHandleIntent. stopSelf() ends the service, and queued requests may be dropped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Cancel
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancel any potentially running load and expand operations
            cancelled = true;
            // Unlike onDestroy, this does not spare a save; Storage.save never checks its state,
            // so a running save still completes.
            if (loader != null) {
                loader.state = Playlist.Storage.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }

            // Stop this service
            stopSelf();
        }
        // Calling super queues the intent for onHandleIntent and returns IntentService's usual
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
