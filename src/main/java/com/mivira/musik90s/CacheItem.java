/*
 * Mutable record of one cached URI; maps change its fields in place while holding their own lock.
 */
package com.mivira.musik90s;

/**
 * One cached URI: the file it is saved in, the temp file it downloads into, its size, whether it
 * is saved and its status.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String filePath = "";
	public String tempPath = "";
	public int size;
	public boolean saved;
	/**
	 * A new item starts READY and unsaved, with size 0 and empty paths; the empty tempPath makes
	 * AudioCacheMap fall back to filePath plus .tmp.
	 */
	public Status status = Status.READY;

	/**
	 * The item for a URI that a map doesn't hold.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
