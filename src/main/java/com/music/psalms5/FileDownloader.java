/*
 * Runs each download request as a queued background job. It takes the source URL and destination
 * path from the extras, streams the response body to the file, and sends local broadcasts:
 * DOWNLOADING, then PROGRESS after each chunk, then DOWNLOADED or ERROR. Every broadcast copies
 * all of the request's extras, so a receiver can tell which request it answers.
 */
package com.music.psalms5;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/** Downloads a URL (http, https or file) to a file, reporting through local broadcasts that
 * carry the extras it was started with. */
public class FileDownloader extends IntentService {

	public FileDownloader() {
		super("FileDownloader");
	}

	/**
	 * The request's extras go in first, so keys repeated in the second intent override them.
	 */
	private void broadcast(Intent workIntent, String name, Intent extras) {
		Intent intent = new Intent("com.music.psalms5.FileDownloader.broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtras(workIntent);
		if (extras != null) intent.putExtras(extras);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent workIntent) {
		String fromUrl = workIntent.getStringExtra("com.music.psalms5.extra.FROM_URI");
		File toFile = new File(workIntent.getStringExtra("com.music.psalms5.extra.TO_PATH"));
		// DOWNLOADING goes out before the existence check, so receivers see it even when nothing
		// is fetched.
		broadcast(workIntent, "DOWNLOADING", null);
		// Without OVERWRITE a file already at the destination is taken as it is.
		if (toFile.exists() && !workIntent.getBooleanExtra("com.music.psalms5.extra.OVERWRITE", false)) {
			broadcast(workIntent, "DOWNLOADED", null);
			return;
		}
		try {
			URLConnection connection = new URL(fromUrl).openConnection();
			String accept = workIntent.getStringExtra("com.music.psalms5.extra.ACCEPT_HEADER");
			if (accept != null) connection.setRequestProperty("Accept", accept);
			String contentType = connection.getContentType();
			List<String> unacceptable = workIntent.getStringArrayListExtra("com.music.psalms5.extra.UNACCEPTABLE_MIME_TYPES");
			// Only the media type before any parameters is compared, trimmed and lower-cased:
			// "Text/HTML; charset=UTF-8" becomes text/html. The list entries must therefore be
			// lower case to match.
			if (contentType != null && unacceptable != null
					&& unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
				throw new IOException("Unacceptable content type " + contentType + " from " + fromUrl);
			}
			// This is -1 when the length is unknown, and that value is passed on as it is.
			long totalBytes = connection.getContentLengthLong();
			long progressBytes = 0;
			byte[] buffer = new byte[65536];
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				// Progress goes out after every read, so a 200000-byte body makes at least four
				// PROGRESS broadcasts with 65536-byte reads.
				for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
					out.write(buffer, 0, n);
					progressBytes += n;
					Intent progress = new Intent();
					progress.putExtra("com.music.psalms5.extra.PROGRESS_BYTES", progressBytes);
					progress.putExtra("com.music.psalms5.extra.TOTAL_BYTES", totalBytes);
					broadcast(workIntent, "PROGRESS", progress);
				}
			}
			broadcast(workIntent, "DOWNLOADED", null);
		} catch (IOException e) {
			// Whatever is at the destination is removed on any IOException, including a refused
			// type or a pre-existing file that OVERWRITE was set to replace.
			toFile.delete();
			Intent error = new Intent();
			error.putExtra("com.music.psalms5.extra.ERROR_MESSAGE", e.toString());
			broadcast(workIntent, "ERROR", error);
		}
	}
}
