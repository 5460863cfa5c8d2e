/*
 * Handles the SET_DOWNLOADED action by marking the KEY URL as downloaded at PATH in the cache
 * named by AUDIO_CACHE_FILENAME and rewriting that cache's file. It uses the map AudioCacheService
 * holds when there is one; otherwise it reads the file into a fresh map, and a missing file gives
 * an empty map. It runs in the foreground while working and answers with a local broadcast, SAVED
 * or ERROR, that carries every extra of the request.
 */
package com.music.psalms5;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.music.psalms5.CacheItem.CacheStatus;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Records a finished download in the file of a cache that is not the current one. */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// Any other action returns before going to the foreground and sends no broadcast.
		if (!"com.music.psalms5.AudioCacheUpdater.action.SET_DOWNLOADED".equals(workIntent.getAction())) return;
		AudioCacheSaver.showForeground(this);
		String fileName = workIntent.getStringExtra("com.music.psalms5.extra.AUDIO_CACHE_FILENAME");
		String key = workIntent.getStringExtra("com.music.psalms5.extra.KEY");
		Intent intent = new Intent("com.music.psalms5.AudioCacheUpdater.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(workIntent);
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				try (InputStream in = openFileInput(fileName)) {
					map.readFrom(in);
				} catch (FileNotFoundException e) {
					// A cache that was never saved starts empty.
				}
			}
			map.setPath(key, workIntent.getStringExtra("com.music.psalms5.extra.PATH"));
			map.setFlag(key, true);
			map.setStatus(key, CacheStatus.DOWNLOADED);
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.writeTo(out);
			}
		} catch (IOException e) {
			intent.setAction("com.music.psalms5.AudioCacheUpdater.broadcast.ERROR");
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
