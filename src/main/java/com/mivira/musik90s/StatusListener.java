/*
 * Callback that receives a cache item's URI together with its new CacheItem.Status.
 */
package com.mivira.musik90s;

public interface StatusListener {
	void onStatusChanged(String uri, CacheItem.Status status);
}
