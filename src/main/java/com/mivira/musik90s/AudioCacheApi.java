/*
 * Lets a bound client drive the service's audio cache: start or remove downloads by URI, and read
 * or change the path, size, saved flag and status kept for each URI. Every call identifies its
 * item only by the URI string.
 */
package com.mivira.musik90s;

import android.app.PendingIntent;

/**
 * The calls a client bound to AudioCacheService makes on it.
 */
public interface AudioCacheApi {
	boolean delete(String uri);
	boolean deleteCachedFile(String uri);
	boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent);
	String getCacheDirectory();
	CacheItem getItem(String uri);
	boolean isItemLoaded(String uri);
	boolean isItemSaved(String uri);
	String getItemFilePath(String uri);
	String getItemDownloadPath(String uri);
	void setItemSaved(String uri, boolean value);
	void setItemSizeAndStatus(String uri, int size, CacheItem.Status status);
	void setItemSize(String uri, int size);
	void setItemStatus(String uri, CacheItem.Status status);
	/**
	 * The listener is told of every status change of the service's items.
	 */
	void setStatusListener(StatusListener listener);
}
