package com.music.psalms5;

/** One entry of the audio cache. */
public class CacheItem {

	/** State of an entry; READY means nothing is under way. */
	public enum CacheStatus {
		/**
		 * Saved caches store these by name, so renaming a constant makes those files fail to load.
		 */
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	/** Content URL of the entry, the key of the cache. */
	public final String url;

	/** Path of the downloaded file. */
	public String path = "";

	/** Set when the file has been downloaded. */
	public boolean cached;

	public int progress;

	public int currentChapter;

	public CacheStatus status = CacheStatus.READY;

	public CacheItem(String url) {
		this.url = url;
	}

	/** An entry that is not in any cache. */
	public static CacheItem empty() {
		// This is a new object on each call, so changes to it are shared with nothing.
		return new CacheItem("");
	}
}
