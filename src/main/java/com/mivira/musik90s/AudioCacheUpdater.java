/*
 * Marks one URI as downloaded in a cache file once its download finishes, working on whichever map
 * is current for that file, and writes the file back. The result broadcast copies every extra of
 * the request, so receivers get AUDIO_CACHE_FILENAME and KEY back. The service runs in the
 * foreground like AudioCacheSaver.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a download as saved in the cache file it was tagged with (its registered map, else the
 * file's, else a new one) and writes that file, then broadcasts SAVED or ERROR.
 */
public class AudioCacheUpdater extends IntentService {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are ignored and get no broadcast.
		if (!"com.mivira.musik90s.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String fileName = intent.getStringExtra("com.mivira.musik90s.extra.AUDIO_CACHE_FILENAME");
		String uri = intent.getStringExtra("com.mivira.musik90s.extra.KEY");
		String result = "SAVED";
		try {
			File file = getFileStreamPath(fileName);
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A map built here is used only for this update and is not registered, so it is
			// dropped after writing.
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				if (file.exists()) map.readFrom(file);
			}
			map.setItemSaved(uri, true);
			map.setItemStatus(uri, CacheItem.Status.DOWNLOADED);
			// Writes the whole map, replacing the file's earlier content.
			map.writeTo(file);
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.mivira.musik90s.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
