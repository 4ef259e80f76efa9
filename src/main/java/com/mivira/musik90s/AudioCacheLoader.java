/*
 * Loads one cache file into memory on an IntentService worker thread and reports the outcome by
 * local broadcast. The FILENAME and MERGE_AND_DELETE extras of the request are copied into the
 * broadcast so the receiver knows which file it concerns and what to do next.
 */
package com.mivira.musik90s;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService, then broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.mivira.musik90s.extra.FILENAME");
		// getFileStreamPath resolves the name inside the app's private files directory, the same
		// place AudioCacheSaver writes to.
		File file = getFileStreamPath(fileName);
		String result = "LOADED";
		if (!file.exists()) {
			result = "FILE_NOT_FOUND";
		} else {
			try {
				// The map is registered only after a full read, so a failed read registers
				// nothing; with no delete listener, evictions during the read go unreported.
				AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
				map.readFrom(file);
				AudioCacheService.putCacheMap(fileName, map);
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		// The action ends in LOADED, FILE_NOT_FOUND or ERROR, so receivers filter on the full
		// action name.
		Intent broadcast = new Intent("com.mivira.musik90s.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.mivira.musik90s.extra.FILENAME", fileName);
		broadcast.putExtra("com.mivira.musik90s.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.mivira.musik90s.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
