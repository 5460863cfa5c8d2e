package com.music.psalms5;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/** Writes one of AudioCacheService's named caches to the app's file of that name. */
public class AudioCacheSaver extends IntentService {

	/** Id of the notification that the saver and the updater run in the foreground with. */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** Puts a service started with startForegroundService in the foreground. */
	static void showForeground(Service service) {
		// The saver and the updater share this id, so they show one notification between them.
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.build());
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		// This is called before any work, so the service enters the foreground promptly, as
		// startForegroundService requires.
		showForeground(this);
		String fileName = workIntent.getStringExtra("com.music.psalms5.extra.FILENAME");
		String result = "ERROR";
		// A name with no cache in memory reports ERROR without opening the file.
		AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		if (map != null) {
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				map.writeTo(out);
				result = "SAVED";
			} catch (IOException e) {
				// Reported as ERROR.
			}
		}
		Intent intent = new Intent("com.music.psalms5.AudioCacheSaver.broadcast." + result);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
}
