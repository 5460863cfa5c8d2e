/*
 * Declares the operations a client uses on the audio cache: updating an entry's state, starting or
 * deleting downloads, and querying entries. Every operation except getAudioCacheDir is keyed by
 * the item's content URL.
 */
package com.music.psalms5;

import android.app.PendingIntent;

import com.music.psalms5.CacheItem.CacheStatus;

/** The audio cache calls that the app's components make on a bound AudioCacheService. */
public interface CacheManager {
	void updateProgress(String fromUrl, int progress);
	void updateItem(String fromUrl, int currentChapter, CacheStatus status);
	void setStatus(String fromUrl, CacheStatus status);
	boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	boolean downloadItem(String fromUrl);
	CacheItem getItem(String fromUrl);
	boolean hasItem(String fromUrl);
	boolean isItemCached(String fromUrl);
	String getItemPath(String fromUrl);
	String getItemFileName(String fromUrl);
	String getAudioCacheDir();
	void setItemFlag(String fromUrl, boolean flag);
	boolean deleteItem(String fromUrl);
}
