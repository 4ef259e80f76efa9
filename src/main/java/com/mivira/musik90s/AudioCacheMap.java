/*
 * Keeps per-URI download state for one cache file in an access-ordered LinkedHashMap, so reads as
 * well as writes make an item the most recently used. Setters create items on demand through
 * putItem, which also derives each new item's file path, while readFrom and writeTo move the whole
 * map to and from a tab-separated text file. All public methods lock the map object, and mergeFrom
 * also locks the other map. Status changes go to statusCallback and evictions to deleteListener.
 */
package com.mivira.musik90s;

import android.net.Uri;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The items of one cache file, keyed by URI. Past its capacity the map drops the least recently
 * used item and deletes that item's file. A setter on a URI the map lacks adds it.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String uri, String path, boolean result);
	}

	/**
	 * With capacity 0 every put evicts the new entry at once, so this map stays empty.
	 */
	public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

	/**
	 * Told of every status change.
	 */
	public StatusListener statusCallback;
	/**
	 * Told of the deletions the map makes itself.
	 */
	public DeleteListener deleteListener;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int capacity, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument true selects access order: get calls in getItem and putItem move an
		// item to the end, so the eldest entry is the least recently used.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put: with capacity 2, adding a third URI makes size() 3, so the
				// least recently used entry is removed. Unsaved items are dropped without touching
				// the disk.
				if (size() <= capacity) return false;
				CacheItem item = eldest.getValue();
				if (item.saved) {
					// The entry is removed whether or not the file delete succeeds; the listener
					// only learns the result.
					boolean result = new File(item.filePath).delete();
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null) listener.onDeleted(eldest.getKey(), item.filePath, result);
				}
				return true;
			}
		};
	}

	/**
	 * The folder the audio files go in.
	 */
	public String getDirectory() {
		// Every item's file path is built from this shared public Music folder.
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public synchronized CacheItem getItem(String uri) {
		CacheItem item = items.get(uri);
		// A fresh empty item is returned for an unknown URI and not stored, so getters never add
		// entries and changes made to that item are lost.
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Not synchronized itself; it is only called from the synchronized setters, which already hold
	 * the lock.
	 */
	private CacheItem putItem(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			// For example, a URI ending in /song.mp3 whose hash is 1a2b gives a path ending in
			// /1a2b_song.mp3 inside the Music folder.
			item = CacheItem.empty();
			// The hash keeps apart URIs that end in the same file name.
			item.filePath = getDirectory() + File.separator + Integer.toHexString(uri.hashCode()) + "_" + Uri.parse(uri).getLastPathSegment();
			items.put(uri, item);
		}
		return item;
	}

	public synchronized boolean isItemLoaded(String uri) {
		return items.containsKey(uri);
	}

	public synchronized boolean isItemSaved(String uri) {
		return getItem(uri).saved;
	}

	public synchronized String getItemFilePath(String uri) {
		return getItem(uri).filePath;
	}

	/**
	 * The file of a saved item, else the temp file it downloads into.
	 */
	public synchronized String getItemDownloadPath(String uri) {
		// Both calls take the same lock again, which Java monitors allow.
		return isItemSaved(uri) ? getItemFilePath(uri) : getItemTempPath(uri);
	}

	/**
	 * FileDownloader writes TO_PATH + ".tmp" while downloading, so that is the default.
	 */
	public synchronized String getItemTempPath(String uri) {
		CacheItem item = getItem(uri);
		// An empty tempPath means none was set, so an item at /m/x.mp3 gives /m/x.mp3.tmp.
		return item.tempPath.length() > 0 ? item.tempPath : item.filePath + ".tmp";
	}

	public synchronized void setItemTempPath(String uri, String path) {
		putItem(uri).tempPath = path;
	}

	public synchronized void setItemSaved(String uri, boolean value) {
		putItem(uri).saved = value;
	}

	public synchronized void setItemSize(String uri, int size) {
		putItem(uri).size = size;
	}

	public synchronized void setItemSizeAndStatus(String uri, int size, CacheItem.Status status) {
		// Both steps run under one lock, so no other thread sees the new size alongside the old
		// status.
		setItemSize(uri, size);
		setItemStatus(uri, status);
	}

	public synchronized void setItemStatus(String uri, CacheItem.Status status) {
		CacheItem item = putItem(uri);
		// Returning on an unchanged status keeps the callback from firing twice for the same
		// state; the item is still created if it was absent.
		if (item.status == status) return;
		item.status = status;
		if (statusCallback != null) statusCallback.onStatusChanged(uri, status);
	}

	/**
	 * Takes in the other map's items; they replace this map's items for the same URIs.
	 */
	public synchronized void mergeFrom(AudioCacheMap other) {
		synchronized (other) {
			// putAll goes through put, so capacity eviction applies and merged entries become the
			// most recently used.
			items.putAll(other.items);
		}
	}

	/**
	 * Reads a cache file: one line an item, its URI, file path, size, saved flag and status
	 * separated by tabs.
	 */
	public synchronized void readFrom(File file) throws IOException {
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line; (line = reader.readLine()) != null; ) {
				// Fields are taken by position 0 to 4; a line with too few fields or a bad number
				// or status throws a RuntimeException, which is turned into an IOException below.
				String[] fields = line.split("\t");
				// tempPath is not stored in the file, so it stays empty after a read.
				CacheItem item = CacheItem.empty();
				item.filePath = fields[1];
				item.size = Integer.parseInt(fields[2]);
				item.saved = Boolean.parseBoolean(fields[3]);
				item.status = CacheItem.Status.valueOf(fields[4]);
				// Items are put in file order, so the last line ends up most recent, and for a
				// repeated URI the later line wins.
				items.put(fields[0], item);
			}
		} catch (RuntimeException e) {
			throw new IOException("Unreadable cache file " + file, e);
		}
	}

	public synchronized void writeTo(File file) throws IOException {
		try (Writer writer = new FileWriter(file)) {
			// Iterating the entry set does not change access order, so entries go out least recent
			// first and reading the file back restores that order. tempPath is not written.
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				writer.write(entry.getKey() + "\t" + item.filePath + "\t" + item.size + "\t" + item.saved + "\t" + item.status + "\n");
			}
		}
	}
}
