/*
 * Persists an in-memory cache map to disk on a worker thread, mirroring AudioCacheLoader, and
 * reports the result by a local broadcast carrying FILENAME. The service stays in the foreground
 * with a notification while it exists.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, then
 * broadcasts SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Started with startForegroundService, a service goes foreground on the audio cache's channel.
	 */
	static void startForeground(Service service) {
		// The same notification id is used by AudioCacheUpdater, so both services show one
		// notification; the audio_cache channel has to be registered before this call.
		service.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(service, "audio_cache")
			.setSmallIcon(android.R.drawable.stat_sys_download_done)
			.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate happens before any intent is handled, as a service started
		// with startForegroundService requires.
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";
		try {
			// A missing map is treated like a write error, so the sender still gets an ERROR
			// broadcast.
			if (map == null) throw new IOException("No cache map for " + fileName);
			map.writeTo(getFileStreamPath(fileName));
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivira.musik90s.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
