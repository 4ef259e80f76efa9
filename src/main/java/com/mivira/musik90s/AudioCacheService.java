/*
 * Keeps the active AudioCacheMap of downloaded audio items and coordinates separate worker
 * services (loader, saver, updater and file downloader) through local broadcasts. Requests arrive
 * as start commands or as calls through the binder. Each worker reports back to one of four
 * receivers, which update item status, rebroadcast under AudioCache action names and clear the
 * loadingFileName or savingFileName guard. Downloads are tracked in downloadingUris and counted in
 * activeDownloads, which keeps the service in the foreground until the count returns to zero; at
 * that point pending changes are saved. A static table keyed by cache file name shares map
 * instances with the workers, and lastChangeTime against lastSaveTime decides whether a save is
 * needed.
 */
package com.mivira.musik90s;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file a saver is writing; startSaver refuses the same name again while it
	 * is set, and saver results for any other name are ignored. Every saver result resets it to
	 * "".
	 */
	private String savingFileName;
	/**
	 * Same guard for the loader: startLoader drops a repeat request for this name, and loader
	 * results are matched against it before they are acted on.
	 */
	private String loadingFileName;
	/**
	 * Cache file whose map is active. download tags each request with it, and downloader results
	 * carrying this name are accepted even when the URI is not in the active map.
	 */
	String currentFileName = "";
	/**
	 * Name to load once the current save ends; the saver receiver starts it and clears it, and
	 * startLoader clears it when that name is loaded directly.
	 */
	private String pendingFileName = "";
	/**
	 * Null whenever no download is tracked: created lazily by addDownloading and set back to null
	 * each time a removal empties it, so every reader checks for null first.
	 */
	private Set<String> downloadingUris;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Stamped by every item status change and by loads; compared with lastSaveTime in
	 * hasUnsavedChanges.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	/**
	 * Static, so entries outlive a single service instance; created lazily in putCacheMap as a
	 * ConcurrentHashMap.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private StatusListener statusListener;
	/**
	 * Incremented only in startForegroundNotification and decremented by each terminal download
	 * result that is tracked. It is clamped at zero, where changes are saved and the foreground
	 * state is dropped.
	 */
	private int activeDownloads;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Passed into every map this service creates or adopts, so file deletions done by the map
	 * reach listeners as DELETED, or as an ERROR carrying a message.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleted(String uri, String path, boolean result) {
			if (result) broadcastDeleted(uri, path);
			else broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Built by the field initializer with getCacheCapacity(), so a map exists before onCreate;
	 * onCreate replaces it only when it is null or the shared EMPTY_MAP.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
	/**
	 * Attached to the active map as its status callback. Each status change is therefore both an
	 * unsaved change and a STATUS_CHANGE broadcast.
	 */
	private StatusListener statusCallback = new StatusListener() {
		@Override
		public void onStatusChanged(String uri, CacheItem.Status status) {
			// Because the stamp is taken here, any status change, including a cancel or error,
			// makes hasUnsavedChanges true until the next completed save.
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("com.mivira.musik90s.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("com.mivira.musik90s.extra.STATUS", status.name());
			intent.putExtra("com.mivira.musik90s.extra.FILE", uri);
			localBroadcastManager.sendBroadcast(intent);
			// Only one external listener is kept; setStatusListener replaces it.
			if (statusListener != null) statusListener.onStatusChanged(uri, status);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O on; the id "audio_cache" must match the
		// one passed to the builder in getNotificationBuilder.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
		}
		// Attached after the map check so that a replacement map also reports status changes.
		cacheMap.statusCallback = statusCallback;
		// Each receiver is registered only while its field is null, so a repeated onCreate cannot
		// register it twice; onDestroy sets the field back to null after unregistering.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivira.musik90s.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.mivira.musik90s.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.mivira.musik90s.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.mivira.musik90s.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.mivira.musik90s.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivira.musik90s.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.mivira.musik90s.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.mivira.musik90s.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				// Clearing the guard lets the first save of any name proceed.
				savingFileName = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivira.musik90s.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.mivira.musik90s.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.mivira.musik90s.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.mivira.musik90s.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivira.musik90s.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.mivira.musik90s.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.mivira.musik90s.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// The save runs before the map is detached. startSaver hands the map over through the
		// static table, so the saver can still reach it after cacheMap is set to null below.
		saveIfChanged();
		if (cacheMap != null) {
			// The map may stay in the static table after this service is gone, so its callbacks
			// into this instance are removed.
			cacheMap.statusCallback = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is dereferenced without a null check; START_NOT_STICKY below means the system
		// does not restart the service with a null intent after killing it.
		String action = intent.getAction();
		if (action.equals("com.mivira.musik90s.AudioCache.action.START")) {
			// nothing to do
		} else if (action.equals("com.mivira.musik90s.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
			// An empty or missing name falls back to the current file. If both are empty,
			// startSaver receives an empty name and does nothing.
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra("com.mivira.musik90s.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped when no status change has occurred
			// since the last completed save.
			if (!onlyIfChanged || hasUnsavedChanges()) saveFile(fileName);
		} else if (action.equals("com.mivira.musik90s.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) fileName = currentFileName;
			// startLoader ignores an empty name and a name that is already loading.
			startLoader(fileName);
		} else if (action.equals("com.mivira.musik90s.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("com.mivira.musik90s.AudioCache.action.DOWNLOAD")) {
			String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.mivira.musik90s.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.mivira.musik90s.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivira.musik90s.extra.AUTOPLAY_INTENT");
			// The boolean result of download is discarded here. Callers that need it use the
			// binder method.
			download(uri,overwrite,autoplay,autoplayIntent);
		} else if (action.equals("com.mivira.musik90s.AudioCache.action.DELETE")) {
			String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
			// Result discarded as well; the outcome reaches listeners as a DELETED or ERROR
			// broadcast.
			deleteCachedFile(uri);
		}
		// The system will not recreate the service after killing it unless start requests are
		// still pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind, rather than onBind, when clients bind
		// again.
		return true;
	}

	/**
	 * Records a "notfound_" flag for the file name in private preferences; apply() writes
	 * asynchronously. A null or empty name is ignored.
	 */
	private static void markNotFound(Context context, String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0) {
			SharedPreferences sp = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (sp == null) return;
			SharedPreferences.Editor ed = sp.edit();
			if (ed == null) return;
			ed.putBoolean("notfound_" + audioCacheFileName, true);
			ed.apply();
		}
	}

	/**
	 * Fixed capacity passed to every AudioCacheMap this service constructs.
	 */
	static int getCacheCapacity() {
		return 1024;
	}

	/**
	 * loadingFileName is set before the service starts, so a second request for the same name is
	 * dropped until a loader result clears the guard.
	 */
	final void startLoader(String audioCacheFileName) {
		if (audioCacheFileName != null && audioCacheFileName.length() > 0 && !audioCacheFileName.equals(loadingFileName)) {
			Intent serviceIntent = new Intent(this, AudioCacheLoader.class);
			serviceIntent.putExtra("com.mivira.musik90s.extra.FILENAME", audioCacheFileName);
			loadingFileName = audioCacheFileName;
			startService(serviceIntent);
			if (audioCacheFileName.equals(pendingFileName)) pendingFileName = "";
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder wrapping this service is returned on every bind.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Applies loader results only when they match the current or loading file name; results for
	 * other names are dropped silently.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivira.musik90s.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				if (fileName == null || fileName.length() <= 0) return;
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik90s.extra.MERGE_AND_DELETE", false);
				// Merge mode: the loaded file's map becomes active, takes in the current items,
				// and is then stored under the current file name. Afterwards the source file is
				// deleted and its table entry removed.
				if (mergeAndDelete) {
					if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
						AudioCacheMap newMap = getCacheMap(fileName);
						if (newMap != null) {
							if (newMap != null) {
								newMap.deleteListener = deleteListener;
								newMap.statusCallback = statusCallback;
								// Items from the previously active map are merged into the loaded
								// one, unless both are the same instance.
								if (newMap != cacheMap && cacheMap != null) newMap.mergeFrom(cacheMap);
								cacheMap = newMap;
								// Stored under currentFileName rather than fileName, so the next
								// save writes the merged items to the current file.
								putCacheMap(currentFileName, cacheMap);
							}
							// getFileStreamPath resolves the name inside the app's private files
							// directory, where the cache files are kept.
							File file = getFileStreamPath(fileName);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
									@Override
									public void onComplete(boolean status) {
										// the result of deleting the merged file is ignored
									}
								});
								task.execute(path);
							}
							markNotFound(AudioCacheService.this, fileName);
							// The source entry is removed from the shared table after its map has
							// been adopted under the current name.
							if (fileName.length() > 0 && cacheMaps != null) cacheMaps.remove(fileName);
							// Stamping the change makes the next saveIfChanged write the merged
							// map.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
						}
					}
				} else {
					// A plain load applies only to the current file. For example, with current "a"
					// and loading "b", a LOADED result for "b" only clears the guard. If the table
					// has no map for the name, switchCacheMap creates an empty one. Its own
					// startLoader call is then a no-op, because loadingFileName still holds this
					// name until the line below.
					if (fileName.equals(currentFileName)) {
						switchCacheMap(fileName, true);
						if (fileName.equals(pendingFileName)) pendingFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(fileName);
						loadingFileName = "";
					} else if (fileName.equals(loadingFileName)) {
						loadingFileName = "";
					}
				}
			} else if ("com.mivira.musik90s.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				// A cancel is reported only for the load being tracked, so cancels from stale
				// requests are ignored.
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.mivira.musik90s.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik90s.extra.MERGE_AND_DELETE", false);
				// A missing source file in merge mode is only flagged; no error reaches listeners.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, fileName);
				} else if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			} else if ("com.mivira.musik90s.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("com.mivira.musik90s.extra.MERGE_AND_DELETE", false);
				// Errors during a merge are dropped. Only the tracked plain load produces an ERROR
				// broadcast.
				if (!mergeAndDelete && fileName != null && fileName.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * tagged with a cache file other than the current one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivira.musik90s.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				String path = intent.getStringExtra("com.mivira.musik90s.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("com.mivira.musik90s.extra.AUTOPLAY", false);
				if (autoplay) {
					PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivira.musik90s.extra.AUTOPLAY_INTENT");
					if (autoplayIntent != null) {
						try {
							// A cancelled PendingIntent is ignored, so a failed autoplay never
							// blocks the DOWNLOADED broadcast.
							autoplayIntent.send();
						} catch (PendingIntent.CanceledException ex) {}
					}
				}
				// A URI that is not tracked is only rebroadcast. A tracked one also releases its
				// slot in activeDownloads.
				if (!isDownloading(uri)) {
					broadcastDownloaded(uri, path);
				} else {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) downloadingUris = null;
					}
					broadcastDownloaded(uri, path);
					// This wind-down repeats in every terminal handler: decrement, clamp at zero,
					// save if changed, then stopForeground(true), which also removes the progress
					// notification.
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivira.musik90s.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				// Cancels and errors for URIs that are not tracked change nothing here.
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) downloadingUris = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.mivira.musik90s.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.KEY");
				if (uri == null || uri.length() <= 0) return;
				if (isDownloading(uri)) {
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) downloadingUris = null;
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FROM_URI", uri);
		intent.putExtra("com.mivira.musik90s.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries an empty FILE extra and no message, so listeners cannot tell which item failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, with the item URI and a readable message added.
	 */
	final void broadcastErrorMessage(String uri, String message) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.mivira.musik90s.extra.FILE", uri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Routes FileDownloader results. Items in the active map are updated here. In addition,
	 * finished downloads tagged with another cache file are forwarded to AudioCacheUpdater so that
	 * file records them too.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String fileName = intent.getStringExtra("com.mivira.musik90s.extra.AUDIO_CACHE_FILENAME");
			// Example: a download started under "a" finishes after a switch to "b". The flag is
			// false, so the result is applied locally only if the URI is in map "b", and it is
			// also forwarded to the updater for "a".
			boolean audioCacheFileNameMatches = (fileName != null && fileName.equals(currentFileName));
			if ("com.mivira.musik90s.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (!audioCacheFileNameMatches && !cacheMap.isItemLoaded(uri)) return;
				String path = intent.getStringExtra("com.mivira.musik90s.extra.TO_PATH");
				// Marks the item as DOWNLOADING and tracks it. The set ignores duplicates, and
				// activeDownloads is not touched because download() already counted the request.
				cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADING);
				addDownloading(uri);
				Intent newIntent = new Intent();
				newIntent.setAction("com.mivira.musik90s.AudioCache.broadcast.DOWNLOADING");
				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
				newIntent.putExtra("com.mivira.musik90s.extra.FROM_URI", uri);
				newIntent.putExtra("com.mivira.musik90s.extra.TO_PATH", path);
				localBroadcastManager.sendBroadcast(newIntent);
			}
			if ("com.mivira.musik90s.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (audioCacheFileNameMatches || cacheMap.isItemLoaded(uri)) {
					String path = intent.getStringExtra("com.mivira.musik90s.extra.TO_PATH");
					// The saved flag is set before the status change, so the change stamp from
					// statusCallback covers both.
					cacheMap.setItemSaved(uri, true);
					cacheMap.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.mivira.musik90s.extra.AUTOPLAY", false);
					if (autoplay) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivira.musik90s.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException ex) {}
						}
					}
					// Computed before the URI is removed below. A result tagged with the current
					// file counts as tracked even if its URI is missing from the set.
					boolean wasDownloading = (audioCacheFileNameMatches || isDownloading(uri));
					if (downloadingUris != null) {
						downloadingUris.remove(uri);
						if (downloadingUris.isEmpty()) downloadingUris = null;
					}
					broadcastDownloaded(uri, path);
					if (wasDownloading) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
				// Runs in addition to the local update above, so a download can be recorded both
				// in the active map and in its own cache file.
				if (!audioCacheFileNameMatches) {
					// the download belongs to another cache file: let the updater record it there
					String path = intent.getStringExtra("com.mivira.musik90s.extra.TO_PATH");
					if (fileName == null || fileName.isEmpty()) {
						return;
					}
					if (uri == null || uri.isEmpty()) {
						return;
					}
					if (path == null || path.isEmpty()) {
						return;
					}
					Intent newIntent = new Intent("com.mivira.musik90s.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
					// All original extras, autoplay ones included, are copied first; the three
					// puts below then set the keys the updater reads.
					if (intent != null) newIntent.putExtras(intent.getExtras());
					newIntent.putExtra("com.mivira.musik90s.extra.AUDIO_CACHE_FILENAME", fileName);
					newIntent.putExtra("com.mivira.musik90s.extra.KEY", uri);
					newIntent.putExtra("com.mivira.musik90s.extra.PATH", path);
					// Started as a foreground service so it can run while the app is in the
					// background on newer Android versions.
					ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
				}
			}
			if ("com.mivira.musik90s.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				// Progress from downloads unrelated to the active map or the current file is not
				// shown.
				if (!audioCacheFileNameMatches && !cacheMap.isItemLoaded(uri)) return;
				long downloaded = intent.getLongExtra("com.mivira.musik90s.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.mivira.musik90s.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.mivira.musik90s.extra.TO_PATH");
				// Shows only the file name. For example, "/x/y/song.mp3" becomes "song.mp3"; the
				// backslash search runs only when no '/' is present, and a null path leaves the
				// text empty.
				String name = "";
				if (path != null) {
					name = path;
					int i = name.lastIndexOf('/');
					if (i < 0) i = name.lastIndexOf('\\');
					if (i >= 0) name = name.substring(i + 1);
				}
				// setProgress takes ints, so the byte counts are narrowed with casts. The same
				// builder is reused for every update.
				Notification notification = getNotificationBuilder().setContentText(name).setProgress((int) total, (int) downloaded, false).build();
				// Uses the same id that download passed to startForeground, so the foreground
				// notification itself is updated.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}
			if ("com.mivira.musik90s.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (!audioCacheFileNameMatches && !cacheMap.isItemLoaded(uri)) return;
				// The CANCELLED status is recorded for any accepted item. The counter below is
				// released only for a tracked URI or a matching file name.
				cacheMap.setItemStatus(uri, CacheItem.Status.CANCELLED);
				if (!audioCacheFileNameMatches && !isDownloading(uri)) return;
				if (downloadingUris != null) {
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty()) downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
			if ("com.mivira.musik90s.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.mivira.musik90s.extra.FROM_URI");
				if (uri == null || uri.length() <= 0) return;
				if (!audioCacheFileNameMatches && !cacheMap.isItemLoaded(uri)) return;
				cacheMap.setItemStatus(uri, CacheItem.Status.ERROR);
				String message = intent.getStringExtra("com.mivira.musik90s.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					broadcastErrorMessage(uri, message);
				} else {
					broadcastError();
				}
				// The error is broadcast before this check, so listeners hear about it even when
				// no download slot is released.
				if (!audioCacheFileNameMatches && !isDownloading(uri)) return;
				if (downloadingUris != null) {
					downloadingUris.remove(uri);
					if (downloadingUris.isEmpty()) downloadingUris = null;
				}
				activeDownloads--;
				if (activeDownloads <= 0) {
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Matches saver results against savingFileName, so a result for an older save name is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivira.musik90s.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					// Completing the save makes hasUnsavedChanges false until the next status
					// change.
					lastSaveTime = System.currentTimeMillis();
					Intent newIntent = new Intent();
					newIntent.setAction("com.mivira.musik90s.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
					localBroadcastManager.sendBroadcast(newIntent);
					savingFileName = "";
					// A load queued in pendingFileName starts only after the save ends, whatever
					// its result, so it does not overlap the write.
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivira.musik90s.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastCancelled(fileName);
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			} else if ("com.mivira.musik90s.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
				if (fileName != null && fileName.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (pendingFileName != null && pendingFileName.length() > 0) {
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Same as deleteCachedFile, under the name used by the binder interface.
	 */
	public final boolean delete(String uri) {
		return deleteCachedFile(uri);
	}

	/**
	 * Returns false only when there is no map, the URI is empty, or the item is not marked saved.
	 * An empty path returns true and changes nothing. A file that is already gone has its flags
	 * reset without any broadcast. Otherwise true means deletion was queued, and the outcome
	 * arrives later as DELETED or ERROR.
	 */
	public final boolean deleteCachedFile(String uri) {
		if (cacheMap == null || uri == null || uri.length() <= 0) return false;
		if (!cacheMap.isItemSaved(uri)) return false;
		final String path = cacheMap.getItemFilePath(uri);
		if (path == null || path.length() <= 0) return true;
		File file = new File(path);
		if (!file.exists()) {
			cacheMap.setItemSaved(uri, false);
			cacheMap.setItemStatus(uri, CacheItem.Status.READY);
			return true;
		}
		// Runs after the asynchronous delete. The item's flags are reset only on success, so a
		// failed delete leaves it marked saved.
		FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
			@Override
			public void onComplete(boolean status) {
				if (status) {
					cacheMap.setItemSaved(uri, false);
					cacheMap.setItemStatus(uri, CacheItem.Status.READY);
					broadcastDeleted(uri, path);
				} else {
					broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
				}
			}
		};
		FileDeleteTask task = new FileDeleteTask(callback);
		task.execute(path);
		return true;
	}

	/**
	 * Returns true when the URI is already downloading, is already cached, or a request was sent.
	 * It returns false for a missing map, an empty URI or no network; those paths neither count a
	 * download nor enter the foreground.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
		// Checked before the map test, so a tracked URI returns true even while cacheMap is null.
		if (isDownloading(uri)) return true;
		if (cacheMap == null || uri == null || uri.length() <= 0) return false;
		// If the item is flagged saved but its file is missing, execution falls through to a fresh
		// download.
		if (!overwrite && cacheMap.isItemSaved(uri)) {
			String path = cacheMap.getItemFilePath(uri);
			if (new File(path).exists()) {
				cacheMap.setItemStatus(uri, CacheItem.Status.READY);
				broadcastAlreadyInCache(uri, path);
				return true;
			}
		}
		if (!NetworkUtils.isConnected()) return false;
		// Foreground state and the activeDownloads increment come only once every check has
		// passed, so each counted request ends with a downloader result.
		Notification notification = getNotificationBuilder().setContentText("").build();
		// This increments activeDownloads and shows the notification with empty content text,
		// clearing whatever the last progress update left in the shared builder.
		startForegroundNotification(notification);
		cacheMap.setItemStatus(uri, CacheItem.Status.QUEUED);
		// The cache directory is created before the downloader tries to write into it.
		new File(cacheMap.getDirectory()).mkdirs();
		String tmpPath = cacheMap.getItemTempPath(uri);
		// The temp path is computed and then stored on the item.
		cacheMap.setItemTempPath(uri, tmpPath);
		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("com.mivira.musik90s.extra.FROM_URI", uri);
		intent.putExtra("com.mivira.musik90s.extra.TO_PATH", cacheMap.getItemFilePath(uri));
		intent.putExtra("com.mivira.musik90s.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("com.mivira.musik90s.extra.AUTOPLAY", autoplay);
		// Receivers compare this tag with currentFileName to decide where the result belongs.
		intent.putExtra("com.mivira.musik90s.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("com.mivira.musik90s.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayPendingIntent != null) intent.putExtra("com.mivira.musik90s.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
		// Always false: the overwrite argument only bypasses the cache check above.
		intent.putExtra("com.mivira.musik90s.extra.OVERWRITE", false);
		// Responses typed text/html are listed as unacceptable audio.
		ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
		unacceptableMimeTypes.add("text/html");
		intent.putStringArrayListExtra("com.mivira.musik90s.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
		startService(intent);
		// Tracked after the request is sent; a repeat call for this URI then returns early at the
		// top.
		addDownloading(uri);
		return true;
	}

	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FROM_URI", uri);
		intent.putExtra("com.mivira.musik90s.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("com.mivira.musik90s.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.mivira.musik90s.extra.FROM_URI", uri);
		intent.putExtra("com.mivira.musik90s.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}

	private boolean hasUnsavedChanges() {
		// Both stamps start at 0. For example, a change at 1000 and a save completed at 1200 give
		// false; another change at 1500 gives true.
		return lastChangeTime > lastSaveTime;
	}

	private void saveIfChanged() {
		if (hasUnsavedChanges()) {
			// Saves under the current file name. When that name is empty, startSaver does nothing.
			startSaver(currentFileName, cacheMap);
		}
	}

	final void saveFile(String fileName) {
		startSaver(fileName, cacheMap);
	}

	private void startSaver(String fileName, AudioCacheMap saveCacheMap) {
		// Requires a non-empty name and a map, and a save of the same name must not already be
		// running.
		if (fileName != null && fileName.length() > 0 && saveCacheMap != null && !fileName.equals(savingFileName)) {
			Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
			// The saver is given only the file name, so the map is published in the shared table
			// under that name first.
			putCacheMap(fileName, saveCacheMap);
			serviceIntent.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
			savingFileName = fileName;
			ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
		}
	}

	/**
	 * An unknown name gets a fresh empty map, which is registered and loaded; any previous items
	 * are dropped in that case, whatever usePreviousItems says. A known map is adopted and
	 * receives this service's listeners. currentFileName changes in both cases.
	 */
	final void switchCacheMap(String fileName, boolean usePreviousItems) {
		AudioCacheMap newMap = getCacheMap(fileName);
		if (newMap == null) {
			cacheMap = new AudioCacheMap(getCacheCapacity(), deleteListener);
			cacheMap.statusCallback = statusCallback;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			newMap.deleteListener = deleteListener;
			newMap.statusCallback = statusCallback;
			// Merge only when asked, and never merge a map into itself.
			if (usePreviousItems && cacheMap != null && newMap != cacheMap) newMap.mergeFrom(cacheMap);
			cacheMap = newMap;
		}
		currentFileName = fileName;
	}

	final boolean isDownloading(String uri) {
		return (downloadingUris != null && uri != null && downloadingUris.contains(uri));
	}

	public final String getCacheDirectory() {
		// Like the getters below, this returns a neutral default ("", false or CacheItem.empty())
		// after onDestroy has set cacheMap to null.
		if (cacheMap == null) return "";
		return cacheMap.getDirectory();
	}

	public final void setStatusListener(StatusListener listener) {
		statusListener = listener;
	}

	public final CacheItem getItem(String uri) {
		if (cacheMap == null) return CacheItem.empty();
		return cacheMap.getItem(uri);
	}

	public final boolean isItemLoaded(String uri) {
		if (cacheMap == null) return false;
		return cacheMap.isItemLoaded(uri);
	}

	public final boolean isItemSaved(String uri) {
		if (cacheMap == null) return false;
		return cacheMap.isItemSaved(uri);
	}

	public final String getItemFilePath(String uri) {
		if (cacheMap == null) return "";
		return cacheMap.getItemFilePath(uri);
	}

	public final String getItemDownloadPath(String uri) {
		if (cacheMap == null) return "";
		return cacheMap.getItemDownloadPath(uri);
	}

	public final void setItemSaved(String uri, boolean value) {
		if (cacheMap != null) cacheMap.setItemSaved(uri, value);
	}

	public final void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setItemSizeAndStatus(uri, size, status);
	}

	public final void setItemSize(String uri, int size) {
		if (cacheMap != null) cacheMap.setItemSize(uri, size);
	}

	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) cacheMap.setItemStatus(uri, status);
	}

	public static AudioCacheMap getCacheMap(String audioCacheFileName) {
		// Returns null for an empty name, before any entry is made, or for a name that was never
		// stored.
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return null;
		return (cacheMaps != null ? cacheMaps.get(audioCacheFileName) : null);
	}

	public static void putCacheMap(String audioCacheFileName, AudioCacheMap newCacheMap) {
		if (audioCacheFileName == null || audioCacheFileName.length() <= 0) return;
		// Lazy creation. ConcurrentHashMap rejects null values, so a null map is turned into a
		// removal below.
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null) {
			if (newCacheMap != null) cacheMaps.put(audioCacheFileName, newCacheMap);
			else cacheMaps.remove(audioCacheFileName);
		}
	}

	private void startForegroundNotification(Notification notification) {
		// Each call counts one download. Every call uses the same notification id, so only one
		// notification is shown however many downloads run.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused. Callers mutate its content text and progress before each build.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				;
		}
		return notificationBuilder;
	}

	private void addDownloading(String uri) {
		// Created on first use and discarded again when emptied, keeping isDownloading's null
		// check meaningful.
		if (downloadingUris == null) downloadingUris = new ArraySet<>();
		downloadingUris.add(uri);
	}
}
