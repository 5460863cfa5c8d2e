/*
 * Runs as a queued background job that reads the saved cache file named by the FILENAME extra into
 * a new map and stores it under that name with AudioCacheService.putCacheMap. It then sends a
 * local broadcast ending in LOADED, FILE_NOT_FOUND or ERROR, with the file name and the
 * MERGE_AND_DELETE flag (false when absent) passed on to receivers.
 */
package com.music.psalms5;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/** Reads a cache file of the app and puts its map in AudioCacheService's named caches. */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String fileName = workIntent.getStringExtra("com.music.psalms5.extra.FILENAME");
		String result = "LOADED";
		try (InputStream in = openFileInput(fileName)) {
			// The map has no delete listener, so if the file holds more entries than the default
			// size, the older ones are dropped and their files deleted without anyone being told.
			AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
			map.readFrom(in);
			AudioCacheService.putCacheMap(fileName, map);
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		Intent intent = new Intent("com.music.psalms5.AudioCacheLoader.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
		intent.putExtra("com.music.psalms5.extra.MERGE_AND_DELETE",
				workIntent.getBooleanExtra("com.music.psalms5.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
