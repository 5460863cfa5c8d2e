package com.music.psalms5;

import com.music.psalms5.CacheItem.CacheStatus;

/** Notified when the status of a cache entry changes. */
public interface StatusListener {
	/**
	 * fromUrl names the entry that changed; newStatus is its status after the change.
	 */
	void onStatusChanged(String fromUrl, CacheStatus newStatus);
}
