/*
 * Keeps per-URL download state in an access-ordered LinkedHashMap that drops its least recently
 * used entry once it holds more than maxEntries, deleting that entry's file and telling the
 * DeleteListener. Setters create entries on demand through entry, while getters return a fresh
 * empty CacheItem for unknown URLs, so callers never see null. State access locks on the map
 * instance, and setStatus calls its StatusListener outside the lock and only on a real change.
 * readFrom and writeTo share one binary layout, so a map written by one can be rebuilt by the
 * other.
 */
package com.music.psalms5;

import android.net.Uri;
import android.os.Environment;

import com.music.psalms5.CacheItem.CacheStatus;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/** Cache of audio files keyed by their content URL. Past maxEntries the least recently used
 * entry is dropped and its file deleted. */
public class AudioCacheMap {

	/** Placeholder for a cache that holds nothing. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/** Tells what happened to the file of a dropped entry. */
	public interface DeleteListener {
		void onDeleteResult(String fromUrl, String path, boolean result);
	}

	/**
	 * Told after a status actually changes; while null, changes go unannounced.
	 */
	StatusListener statusListener;

	DeleteListener deleteListener;

	private final Map<String, CacheItem> items;

	public AudioCacheMap(final int maxEntries, DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
		// The third argument selects access order, so every get or put moves the key to the end
		// and the head is always the least recently used entry.
		items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// Runs after each put. With maxEntries 3, the fourth distinct URL makes the size 4
				// and drops the head. With maxEntries 0, as in EMPTY, each new entry is dropped at
				// once.
				if (size() <= maxEntries) return false;
				String path = eldest.getValue().path;
				// An empty path means no file was recorded, so nothing is deleted and the listener
				// is not called.
				if (path.length() > 0) {
					File file = new File(path);
					// A file that is already gone counts as a successful delete.
					boolean result = !file.exists() || file.delete();
					if (AudioCacheMap.this.deleteListener != null)
						AudioCacheMap.this.deleteListener.onDeleteResult(eldest.getKey(), path, result);
				}
				// The entry leaves the map even when its file could not be deleted.
				return true;
			}
		};
	}

	/** The entry of the URL, made when absent. */
	private CacheItem entry(String fromUrl) {
		CacheItem item = items.get(fromUrl);
		if (item == null) {
			item = new CacheItem(fromUrl);
			items.put(fromUrl, item);
		}
		return item;
	}

	public void setStatus(String fromUrl, CacheStatus status) {
		StatusListener listener;
		synchronized (this) {
			CacheItem item = entry(fromUrl);
			// The listener is taken only when the status differs, so setting the same status twice
			// announces it once.
			listener = item.status != status ? statusListener : null;
			item.status = status;
		}
		if (listener != null) listener.onStatusChanged(fromUrl, status);
	}

	public void updateItem(String fromUrl, int currentChapter, CacheStatus status) {
		synchronized (this) {
			// The chapter is stored before setStatus runs, so a listener told of the new status
			// already sees the new chapter.
			entry(fromUrl).currentChapter = currentChapter;
		}
		setStatus(fromUrl, status);
	}

	public synchronized void setProgress(String fromUrl, int progress) {
		entry(fromUrl).progress = progress;
	}

	public synchronized void setPath(String fromUrl, String path) {
		entry(fromUrl).path = path;
	}

	public synchronized void setFlag(String fromUrl, boolean flag) {
		entry(fromUrl).cached = flag;
	}

	public synchronized CacheItem getItem(String fromUrl) {
		// get, unlike containsKey, counts as an access and moves the entry to the recently used
		// end.
		CacheItem item = items.get(fromUrl);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized boolean containsItem(String fromUrl) {
		return items.containsKey(fromUrl);
	}

	public synchronized boolean isCached(String fromUrl) {
		return getItem(fromUrl).cached;
	}

	public synchronized String getPath(String fromUrl) {
		return getItem(fromUrl).path;
	}

	public String getFileName(String fromUrl) {
		String path = getPath(fromUrl);
		// With no slash, lastIndexOf gives -1 and the whole path is returned; an unknown URL has
		// an empty path and so an empty name.
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/** The folder that downloads go to: the public Music folder of external storage. */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC).getAbsolutePath();
	}

	public String getDownloadPath(String fromUrl) {
		return new File(getDirectory(), Uri.parse(fromUrl).getLastPathSegment()).getAbsolutePath();
	}

	/** Puts the entries of the other cache in this one, replacing those of the same URLs. */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> copy;
		synchronized (other) {
			// Copies under the other map's lock and then inserts under this one's, so the two
			// locks are never held at once.
			copy = new LinkedHashMap<String, CacheItem>(other.items);
		}
		synchronized (this) {
			// The CacheItem objects become shared by both maps, and each put may drop this map's
			// oldest entries once it is over its size.
			items.putAll(copy);
		}
	}

	/** Reads the entries that writeTo wrote. */
	public synchronized void readFrom(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(new BufferedInputStream(in));
		// A count of zero or less reads nothing. A stream that ends early throws EOFException,
		// leaving the entries read so far in the map.
		for (int count = data.readInt(); count > 0; count--) {
			CacheItem item = new CacheItem(data.readUTF());
			item.path = data.readUTF();
			item.cached = data.readBoolean();
			item.progress = data.readInt();
			item.currentChapter = data.readInt();
			try {
				// An unknown status name is turned into an IOException, so callers handle a single
				// failure type.
				item.status = CacheStatus.valueOf(data.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException(e);
			}
			// Each put passes through removeEldestEntry, so a file with more entries than
			// maxEntries drops the earlier ones and deletes their files.
			items.put(item.url, item);
		}
	}

	/** Writes the entries, least recently used first. */
	public synchronized void writeTo(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(new BufferedOutputStream(out));
		data.writeInt(items.size());
		for (CacheItem item : items.values()) {
			data.writeUTF(item.url);
			data.writeUTF(item.path);
			data.writeBoolean(item.cached);
			data.writeInt(item.progress);
			data.writeInt(item.currentChapter);
			data.writeUTF(item.status.name());
		}
		// Flushing pushes out the buffered bytes without closing the caller's stream.
		data.flush();
	}
}
