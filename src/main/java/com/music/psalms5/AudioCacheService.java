package com.music.psalms5;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import com.music.psalms5.CacheItem.CacheStatus;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheManager {
	
	/** Map of named audio file caches. */
	private static Map<String,AudioCacheMap> cacheMaps;
	
	/** Default cache size. */
	static int defaultCacheSize() {
		return 1024;
	}

	/** Name of the current cache file. */
	String currentFileName = "";
	
	/** Saves the current cache on disk. */
	final void saveCache(String fileName) {
		startSaver(fileName, this.cache);
   }

	/** Updates the progress of the cache entry with given content URL. */
	public final void updateProgress(String fromUrl, int progress) {
		// All cache operations do nothing while cache is null, which is the case after onDestroy.
		if (cache != null) cache.setProgress(fromUrl, progress);
	}
	
	/** Updates all the fields of the cache item with given content URL. */
	public final void updateItem(String fromUrl, int currentChapter, CacheStatus status) {
		if (cache != null) cache.updateItem(fromUrl, currentChapter, status);
	}
	
	/** Sets the cache status for the item with given content URL. */
	public final void setStatus(String fromUrl, CacheStatus status) {
		if (cache != null) cache.setStatus(fromUrl, status);
	}

	final void broadcastDownloaded(String fromUrl, String toPath) {
		Intent intent = new Intent();
		
    	intent.setAction("com.music.psalms5.AudioCache.broadcast.DOWNLOADED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.music.psalms5.extra.FROM_URI", fromUrl);
    	intent.putExtra("com.music.psalms5.extra.TO_PATH", toPath);

		broadcastManager.sendBroadcast(intent);
	}
	
	final void switchCache(String fileName, boolean restoreStatusIfFound) {
		// Check the maps for the given file name
		AudioCacheMap map = fileName == null || fileName.length() == 0 ? null :
			AudioCacheService.getCacheMap(fileName);
		if (map == null) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cache.statusListener = statusBroadcaster;
			AudioCacheService.putCacheMap(fileName, cache);

			// Attempt load the new cache from disk.
			loadFile(fileName);
			
		} else {
			// The map was found.
			map.deleteListener = deleteListener;
			map.statusListener = statusBroadcaster;
			// The old cache is merged into the found map only when asked and when the two differ,
			// so a map is never merged into itself.
			if (restoreStatusIfFound && cache != null && map != cache) {
				// Merge the old cache into the found map.
				map.mergeFrom(cache);
			}
			cache = map;
		}
		currentFileName = fileName;
	}
	
	/** Downloads an MP3 file.
	 * 
	 * @param fromUrl URL of the file to download.
	 * @param overwrite If true, will force re-download of the file. 
	 * @return True if the file is already cached, pending or about to download,
	 * 		false if nothing is about to happen.
	 */
	public final boolean download(String fromUrl, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		boolean result = false;
		
		// A URL already in pendingUrls returns before the notification is shown, so a repeat
		// request does not raise activeDownloads a second time.
		if (isPending(fromUrl)) return true;
		
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {
			if (!overwrite && cache.isCached(fromUrl)) {
				// The requested link has already been downloaded
				String path = cache.getPath(fromUrl);
				// A cache entry alone is not enough; the file must still be on disk, otherwise the
				// code falls through and downloads it again.
				if (new File(path).exists()) {
					cache.setStatus(fromUrl, CacheStatus.READY);
					broadcastAlreadyInCache(fromUrl, path);
					result = true;
				}
			}
			if (!result) {
				// The link has not been downloaded yet, or force re-download was requested.
				if (NetworkChecker.isAvailable()) {
					cache.setStatus(fromUrl, CacheStatus.QUEUED);
					File outputDir = new File(cache.getDirectory());
					outputDir.mkdirs();
					String destPath = cache.getDownloadPath(fromUrl);
					cache.setPath(fromUrl, destPath);
					Intent intent = new Intent(this, FileDownloader.class);
					intent.putExtra("com.music.psalms5.extra.FROM_URI", fromUrl);
					intent.putExtra("com.music.psalms5.extra.TO_PATH", cache.getPath(fromUrl));
					intent.putExtra("com.music.psalms5.extra.ACCEPT_HEADER", "audio/*");
					intent.putExtra("com.music.psalms5.extra.AUTOPLAY", autoplay);
					// The downloader echoes this name back, and the receiver compares it with
					// currentFileName to tell whether the result belongs to the cache that is
					// current when it arrives.
					intent.putExtra("com.music.psalms5.extra.AUDIO_CACHE_FILENAME", currentFileName);
					intent.putExtra("com.music.psalms5.extra.TIMESTAMP", System.currentTimeMillis());
					if (autoplayIntent != null)
						intent.putExtra("com.music.psalms5.extra.AUTOPLAY_INTENT", autoplayIntent);
					// The downloader is always told not to overwrite; the overwrite argument only
					// decides whether the cached copy is skipped above.
					intent.putExtra("com.music.psalms5.extra.OVERWRITE", false);

					// Specifying MIME type filter prevents saving HTML responses.
					ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
					unacceptableMimeTypes.add("text/html");
					intent.putStringArrayListExtra("com.music.psalms5.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

					// Show the foreground notification before starting the download. It is shown
					// and counted only here, where the downloader really starts.
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					showForegroundNotification(notification);

					startService(intent);
					
					// The URL is marked pending only after the downloader service has been
					// started, and the receivers use this mark to decide whether to decrement
					// activeDownloads.
					addPending(fromUrl);

					result = true;
				}
			}
		}
		return result;
	}

	/** Downloads the given URL without overwrite and autoplay. */
	public final boolean downloadItem(String fromUrl) {
		return download(fromUrl, false, false, null);
	}

	public final CacheItem getItem(String fromUrl) {
		return cache != null ? cache.getItem(fromUrl) : 
			CacheItem.empty();
	}

	public final boolean hasItem(String fromUrl) {
		return cache != null ? cache.containsItem(fromUrl) : false;
	}

	public final boolean isItemCached(String fromUrl) {
		return cache != null ? cache.isCached(fromUrl) : false;
	}

	public final String getItemPath(String fromUrl) {
		return cache != null ? cache.getPath(fromUrl) : "";
	}

	public final String getItemFileName(String fromUrl) {
		return cache != null ? cache.getFileName(fromUrl) : "";
	}      
    
	/** The folder that downloads go to; named apart from Context.getCacheDir, which it would override. */
	public final String getAudioCacheDir() {
		return cache != null ? cache.getDirectory() : "";
	}

	public final void setItemFlag(String fromUrl, boolean flag) {
		if (cache != null) cache.setFlag(fromUrl, flag);
	}
    
	final void loadFile(String fileName) {
		// A load already running for the same name is not started again; the name stays in
		// pendingLoadFile until the loader reports back.
		if (fileName != null && fileName.length() > 0 && !fileName.equals(pendingLoadFile)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
			pendingLoadFile = fileName;
			this.startService(intent);
			// An immediate load clears the same name from pendingLoadName, so the saver receiver
			// does not start it again after the save.
			if (fileName.equals(pendingLoadName)) pendingLoadName = "";
		}
	}

	final void broadcastDeleted(String fromUrl, String path) {
		Intent intent = new Intent();

		intent.setAction("com.music.psalms5.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.psalms5.extra.FROM_URI", fromUrl);
		intent.putExtra("com.music.psalms5.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}
	
	/** Deletes the given downloaded item. */
	public final boolean deleteItem(String fromUrl) {
		boolean result = false;
		if (cache != null && fromUrl != null && fromUrl.length() > 0) {

			// Deletion is refused while the network is unavailable, even for files that are only
			// local.
			if (!NetworkChecker.isAvailable())
				return false;

			if (cache.isCached(fromUrl)) {
				final String path = cache.getPath(fromUrl);
				if (path != null && path.length() > 0) {
					final File f = new File(path);
					if (f.exists()) {
						// The status changes only after the asynchronous delete succeeds. A file
						// already missing is reset at once below.
						FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
							@Override
							public void onDeleteResult(boolean result) {
								if (result) {
									cache.setFlag(fromUrl, false);
									cache.setStatus(fromUrl, CacheStatus.READY);

									broadcastDeleted(fromUrl, path);

								} else 
									broadcastErrorMessage(fromUrl, getString(R.string.unable_to_delete_file, path));
							}
						});
						deleter.execute(path);
					} else {
						cache.setFlag(fromUrl, false);
						cache.setStatus(fromUrl, CacheStatus.READY);					
					}
				}

				// True means an attempt was made or the entry was reset; it does not mean the file
				// is gone yet.
				result = true;
			}
		}
		return result;
	}
    
	// Functions that dispatch broadcast messages for cached items
	
	private void broadcastAlreadyInCache(String fromUrl, String path) {
		Intent intent = new Intent();

		intent.setAction("com.music.psalms5.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra("com.music.psalms5.extra.FROM_URI", fromUrl);
		intent.putExtra("com.music.psalms5.extra.TO_PATH", path);

		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();

		intent.setAction("com.music.psalms5.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(intent);
	}
    
	final void broadcastError() {
		Intent intent = new Intent();
    	intent.setAction("com.music.psalms5.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.music.psalms5.extra.FILE", "");
    	broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String currentFile, String message) {
		Intent intent = new Intent();
    	intent.setAction("com.music.psalms5.AudioCache.broadcast.ERROR");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.music.psalms5.extra.ERROR_MESSAGE", message);
    	intent.putExtra("com.music.psalms5.extra.FILE", currentFile);
    	broadcastManager.sendBroadcast(intent);
	}

    final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
    	intent.setAction("com.music.psalms5.AudioCache.broadcast.CANCELLED");
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
    	broadcastManager.sendBroadcast(intent);
	}

    /** Broadcast receiver that handles download messages. */
	public class FileDownloaderReceiver extends BroadcastReceiver {
    	
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			boolean pertinent = false;

			// Determine if the message results from downloading a file that has been
			// added to the current cache, as named by its caching filename intent extra.
			final String cacheFilename = intent.getStringExtra("com.music.psalms5.extra.AUDIO_CACHE_FILENAME");
			// A message counts as pertinent only when its cache file name equals the current one;
			// otherwise it is still handled if the current cache already holds the URL.
			if (cacheFilename != null && cacheFilename.equals(currentFileName))
				pertinent = true;
			
			if ("com.music.psalms5.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0) {
					if (pertinent || cache.containsItem(fromUrl)) {
						String toPath = intent.getStringExtra("com.music.psalms5.extra.TO_PATH");
						cache.setStatus(fromUrl, CacheStatus.DOWNLOADING);
						addPending(fromUrl);

						Intent newIntent = new Intent();
						newIntent.setAction("com.music.psalms5.AudioCache.broadcast.DOWNLOADING");
						newIntent.addCategory(Intent.CATEGORY_DEFAULT);
						newIntent.putExtra("com.music.psalms5.extra.FROM_URI", fromUrl);
						newIntent.putExtra("com.music.psalms5.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(newIntent);

					}
				}
			}

			if ("com.music.psalms5.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
				
				if (fromUrl != null && fromUrl.length() > 0) {
					
					if (pertinent || cache.containsItem(fromUrl)) {
						String toPath = intent.getStringExtra("com.music.psalms5.extra.TO_PATH");

						cache.setFlag(fromUrl, true);
						cache.setStatus(fromUrl, CacheStatus.DOWNLOADED);
						
						if (intent.getBooleanExtra("com.music.psalms5.extra.AUTOPLAY", false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.psalms5.extra.AUTOPLAY_INTENT");
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
									
								} catch (PendingIntent.CanceledException e) {
									// UNUSED
								}
							}
						}

						// This is read before the URL leaves pendingUrls; after the removal below
						// isPending would always be false.
						boolean remove = pertinent || isPending(fromUrl);
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							// Dropping an empty set to null keeps isPending and addPending
							// consistent, since both treat null as "nothing pending".
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(fromUrl, toPath);
						if (remove) {
							activeDownloads--;
							// The count is clamped at zero, because completions that were never
							// counted here can drive it negative. The cache is saved and the
							// foreground notification removed only when the last download
							// finishes.
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// The downloaded file does not belong to the current cache.
					// Let the updater mark it as downloaded in its own cache file.
					if (!pertinent) {
						String toPath = intent.getStringExtra("com.music.psalms5.extra.TO_PATH");
						if (cacheFilename != null && !cacheFilename.isEmpty() &&
						   fromUrl != null && !fromUrl.isEmpty() &&
						   toPath != null && !toPath.isEmpty()) {
							// Set parameters that mark the entry as downloaded
							Intent newIntent = new Intent("com.music.psalms5.AudioCacheUpdater.action.SET_DOWNLOADED", 
									null, getApplicationContext(), AudioCacheUpdater.class);
							// All extras of the original message, including AUTOPLAY and
							// AUTOPLAY_INTENT, are copied onto the updater intent, so the autoplay
							// flag reaches the updater and can come back in its SAVED broadcast,
							// unless the current cache holds the URL and has autoplayed it above.
							if (intent != null) newIntent.putExtras(intent.getExtras());
							if (cache.containsItem(fromUrl)) newIntent.removeExtra("com.music.psalms5.extra.AUTOPLAY");
							newIntent.putExtra("com.music.psalms5.extra.AUDIO_CACHE_FILENAME", cacheFilename);
							newIntent.putExtra("com.music.psalms5.extra.KEY", fromUrl);
							newIntent.putExtra("com.music.psalms5.extra.PATH", toPath);
							
							ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
						}
					}
				}
			}
			
			if ("com.music.psalms5.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && (pertinent || cache.containsItem(fromUrl))) {
					
					long progressBytes = intent.getLongExtra("com.music.psalms5.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.music.psalms5.extra.TOTAL_BYTES", 0);

					String filePath = intent.getStringExtra("com.music.psalms5.extra.TO_PATH");
					String fileName = "";
					if (filePath != null) {
						fileName = filePath;
						// Only the last path segment is shown; with "/a/b/song.mp3" the text
						// becomes "song.mp3". A backslash is used only when there is no slash.
						int ix = fileName.lastIndexOf('/');
						if (ix < 0) ix = fileName.lastIndexOf('\\');
						if (ix >= 0) fileName = fileName.substring(ix + 1);
					}
							
					Notification notification = getNotificationBuilder()
							.setContentText(fileName)
							.setProgress((int)totalBytes, (int)progressBytes, false)
							.build();
					
					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			}
			
			if ("com.music.psalms5.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && (pertinent || cache.containsItem(fromUrl))) {
					cache.setStatus(fromUrl, CacheStatus.CANCELLED);

					if (pertinent || isPending(fromUrl)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

			if ("com.music.psalms5.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0 && (pertinent || cache.containsItem(fromUrl))) {
					cache.setStatus(fromUrl, CacheStatus.ERROR);

					String errorMessage = intent.getStringExtra("com.music.psalms5.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						Intent newIntent = new Intent();
	                	newIntent.setAction("com.music.psalms5.AudioCache.broadcast.ERROR");
	                	newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                	newIntent.putExtra("com.music.psalms5.extra.ERROR_MESSAGE", errorMessage);
	                	newIntent.putExtra("com.music.psalms5.extra.FILE", fromUrl);
	                	broadcastManager.sendBroadcast(newIntent);
					} else
						broadcastError();

					if (pertinent || isPending(fromUrl)) {
						if (pendingUrls != null) {
							pendingUrls.remove(fromUrl);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}

		}
    	
    }

    /** Broadcast receiver that handles cache saving messages.
     */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.music.psalms5.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				// Only the save this service started is acknowledged; a SAVED message for any
				// other file name is ignored.
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					
					// A save covers the changes made before it started; those made while it ran
					// still count as unsaved.
					lastSaveTime = saveStartTime;
					
					Intent newIntent = new Intent();
					newIntent.setAction("com.music.psalms5.AudioCache.broadcast.SAVED");
					newIntent.addCategory(Intent.CATEGORY_DEFAULT);
					newIntent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
					broadcastManager.sendBroadcast(newIntent);
					
					pendingSaveFile = "";					
					// A load that was deferred while a save was running starts here, once the save
					// has ended, whether it succeeded, was cancelled or failed.
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						// Start the pending load now.
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}

				}
			}
			
			if ("com.music.psalms5.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					broadcastCancelled(fileName);

					pendingSaveFile = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						// Start the pending load now.
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}

				}
			}
			
			if ("com.music.psalms5.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingSaveFile)) {
					broadcastError();
					
					pendingSaveFile = "";
					if (pendingLoadName != null && pendingLoadName.length() > 0) {
						// Start the pending load now.
						loadFile(pendingLoadName);
						pendingLoadName = "";
					}

				}
			}
		}
    }

    /** Broadcast receiver that updates local cache by downloaded data
     * received from other services.
     */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.music.psalms5.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.music.psalms5.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.music.psalms5.extra.PATH");
					
					// Handle autoplay response by invoking the associated intent.
					if (intent.getBooleanExtra("com.music.psalms5.extra.AUTOPLAY", false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.psalms5.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
								
							} catch (PendingIntent.CanceledException e) {
								// UNUSED
							}
						}
					}
					
					// Check if the updated file is pending in the current cache
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else if (!cache.containsItem(key))
						// The current cache broadcast it already when it holds the URL.
						broadcastDownloaded(key, path);
				}
			} else if ("com.music.psalms5.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
					
				String key = intent.getStringExtra("com.music.psalms5.extra.KEY");
				if (key != null && key.length() > 0) {
					// Check if the cancelled file is pending in the current cache
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("com.music.psalms5.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
					
				String key = intent.getStringExtra("com.music.psalms5.extra.KEY");
				if (key != null && key.length() > 0) {
					// Check if the failed download is pending in the current cache
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty()) pendingUrls = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
    }

	/** Broadcast receiver that handles cache loading messages.
     */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.music.psalms5.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				if (fileName != null && fileName.length() > 0) {
					// An AudioCacheLoader has finished processing the specified 
					// audio cache file.
					if (intent.getBooleanExtra("com.music.psalms5.extra.MERGE_AND_DELETE", false)) {
						// Merge the loaded cache file with the current cache
						boolean dirty = false;
						// A file cannot be merged into itself, so the current file name is
						// skipped.
						if (fileName.length() > 0 && !fileName.equals(currentFileName)) {
							AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
							if (map != null) {
								// The map is now ready to be merged with the current one.
								if (map != null) {
									map.deleteListener = deleteListener;
									map.statusListener = statusBroadcaster;
									// Entries from the current cache are merged into the loaded
									// map, and that map then becomes the current cache under the
									// current file name.
									if (map != cache && cache != null) map.mergeFrom(cache);
									cache = map;
								}
								// Put the merged cache in the map under the current file name.
								AudioCacheService.putCacheMap(currentFileName, cache);
								
								// Delete the merged cache file from disk.
								File f = getFileStreamPath(fileName);
								final String path = f.getAbsolutePath();
								if (f.exists()) {
									FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
										@Override
										public void onDeleteResult(boolean result) {
										}
									});
									deleter.execute(path);
								}
								// After merging, the source file is marked not found and dropped
								// from the static map, so it is not merged a second time. The
								// deletion result is ignored.
								markNotFound(AudioCacheService.this, fileName);
								if (AudioCacheService.cacheMaps != null) AudioCacheService.cacheMaps.remove(fileName);
								dirty = true;
							}
						}
						if (dirty) {
							lastChangeTime = System.currentTimeMillis();
							// Broadcast anyway, as the data in memory has changed
							broadcastLoaded(fileName);
						}
					} else {
						// AudioCacheLoader finished loading, but the new cache is
						// not merged with the current one. 
						if (fileName.equals(currentFileName)) {
							// With restoreStatusIfFound set, entries changed in memory while the
							// load ran are merged into the loaded map and are not lost.
							switchCache(fileName, true);
							if (fileName.equals(pendingLoadName)) pendingLoadName = "";
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(fileName);

							pendingLoadFile = "";
						} else if (fileName.equals(pendingLoadFile)) {
							broadcastLoaded(fileName);
							pendingLoadFile = "";
						}
					}
				}
			}
			
			if ("com.music.psalms5.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				if (fileName != null && fileName.equals(pendingLoadFile)) {
					broadcastCancelled(fileName);
					pendingLoadFile = "";
				}
			}
			
			if ("com.music.psalms5.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");

				// Remember that the cache file to merge was not found.
				if (intent.getBooleanExtra("com.music.psalms5.extra.MERGE_AND_DELETE", false)) {
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
			
			if ("com.music.psalms5.AudioCacheLoader.broadcast.ERROR".equals(action)) {	
				String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
				if (!intent.getBooleanExtra("com.music.psalms5.extra.MERGE_AND_DELETE", false)) {
					if (fileName != null && fileName.equals(pendingLoadFile)) {
						broadcastError();
						pendingLoadFile = "";
					}
				}
			}
		}
    }

	public static void putCacheMap(String fileName, AudioCacheMap map) {
		// A null or empty name is ignored. A null map removes the entry. The map is static, so it
		// is shared by every instance of the service.
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (map != null) 
					cacheMaps.put(fileName, map);
				else
					cacheMaps.remove(fileName);
			}
		}
	}

	public static AudioCacheMap getCacheMap(String fileName) {
		return fileName != null && fileName.length() > 0 && cacheMaps != null ? 
				cacheMaps.get(fileName) : null;
	}

	private static void markNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// The key is the file name with a "notfound_" prefix, for example
					// "notfound_cache1". apply writes asynchronously.
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
    
	private StatusListener statusBroadcaster = new StatusListener() {
		@Override
		public void onStatusChanged(String fromUrl, CacheStatus newStatus) {
			
	    	// Every status change marks the cache as changed, which lets saveIfChanged decide
	    	// whether to write it.
	    	lastChangeTime = System.currentTimeMillis();
	    	
	    	Intent intent = new Intent();
	    	intent.setAction("com.music.psalms5.AudioCache.broadcast.STATUS_CHANGE");
	    	intent.addCategory(Intent.CATEGORY_DEFAULT);
	    	intent.putExtra("com.music.psalms5.extra.STATUS", newStatus.name());
	    	intent.putExtra("com.music.psalms5.extra.FILE", fromUrl);
	    	broadcastManager.sendBroadcast(intent);

	    	if (AudioCacheService.this.statusListener != null)
	    		AudioCacheService.this.statusListener.onStatusChanged(fromUrl, newStatus);
		}
	};
	
	/** Optional listener that gets notified of cache status changes. */
	private StatusListener statusListener;
	
	/** Broadcast manager.
	 * Used for sending local broadcasts on cache changes. */
	LocalBroadcastManager broadcastManager;

    /** Timestamp of last saved cache state. */
	private long lastSaveTime;

    /** Timestamp of the start of the running save. */
	private long saveStartTime;
	
    /** Timestamp of last modification of the cache. */
	private long lastChangeTime;

    /** Name of the caching file being saved in the currently running saver. */
    private String pendingSaveFile;

	/** Name of the caching file being loaded in the current loader. */
	private String pendingLoadFile;

	/** Name of the caching file waiting to get loaded after completing the current save. */
	private String pendingLoadName = "";

    /** Set of URLs currently pending download on the current cache. */
    private Set<String> pendingUrls;

    /** Listener for deleted cache entries. Broadcasts the deletion or
     * an error message if the deletion failed. */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

		@Override
    	public void onDeleteResult(String fromUrl, String path, boolean result) {
    		if (result)
            	broadcastDeleted(fromUrl, path);
            else              	
            	broadcastErrorMessage(fromUrl, 
            	 getString(R.string.unable_to_delete_file, path));
		}
    };

	/** Audio cache instance. */
	AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    
	/** Number of downloads in progress. */
	private int activeDownloads;
    
	/** Broadcast receiver for downloader messages. */
	private FileDownloaderReceiver downloaderReceiver;
	
	/** Broadcast receiver for file loading messages. */
	private AudioCacheLoaderReceiver loaderReceiver;

	/** Broadcast receiver for saver messages. */
	private AudioCacheSaverReceiver saverReceiver;

	/** Broadcast receiver for updater messages. */
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager notificationManager;
	
	/** Helper function that ensures the foreground notification builder is ready. */
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * The builder is made once and reused, so content text and progress set by one caller persist
	 * until the next caller overwrites them.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null)
			notificationBuilder = 
	        	      new NotificationCompat.Builder(this.getApplicationContext(),
	        	        		"audio_cache")
	        	      .setContentTitle(getString(R.string.status_downloading))
	        	      .setCategory(Notification.CATEGORY_SERVICE)
	        	      .setSmallIcon(android.R.drawable.stat_sys_download)
	        	      .setTicker("")
	        	      .setOnlyAlertOnce(true)
	        	      .setOngoing(true)
	        	      .setShowWhen(false);
		return notificationBuilder;
	}

	/** Helper function that adds the URL to the set of pending URLs
	 * of the current cache. */
	private void addPending(String fromUrl) {
		if (pendingUrls == null) pendingUrls = new ArraySet<String>();
		pendingUrls.add(fromUrl);		
	}
	
	final boolean isPending(String fromUrl) {
		return pendingUrls != null && fromUrl != null && pendingUrls.contains(fromUrl);
	}

	/** Helper function that increases the active download count
	 * and shows the foreground notification. */
	private void showForegroundNotification(Notification notification) {
		// Called only where a downloader is started, so every call pairs with one later decrement
		// in a receiver when that download ends.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, notification);
	}

	/** Saves the current cache if it has changed since the last save. */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cache);
		}		
	}

	private boolean hasChangedSinceSave() {
		// Both stamps use System.currentTimeMillis; two changes within the same millisecond as a
		// save are not told apart.
		return lastChangeTime > lastSaveTime;
	}

	private void startSaver(String fileName, AudioCacheMap map) {
		if (fileName != null && fileName.length() > 0 && map != null) {
			// A second save of the same file is not started while one is running; pendingSaveFile
			// is cleared by the saver receiver.
			if (!fileName.equals(pendingSaveFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is registered under its file name before the saver starts, so the saver
				// can find it through getCacheMap.
				putCacheMap(fileName, map);
				intent.putExtra("com.music.psalms5.extra.FILENAME", fileName);
				pendingSaveFile = fileName;
				saveStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}

	//=====================================================================
	// Service callbacks
	//=====================================================================

	/** Creates the audio cache on the first start. */
	@Override
    public void onCreate() {
    	super.onCreate();
    	
		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Create the notification channel
		notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; before that the channel id given to the builder
        // is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
	        // Initialize the notification channels of the app on Android 8
        	
	        NotificationChannel channel = new NotificationChannel(
	        		"audio_cache", getString(R.string.audio_manager_notification_channel), 
	        		NotificationManager.IMPORTANCE_LOW);
	        channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
	        channel.setShowBadge(false);
	        channel.enableLights(false);
	        channel.enableVibration(false);
	        notificationManager.createNotificationChannel(channel);
        }

		// A cache left as the EMPTY placeholder is replaced, because listeners are attached to it
		// on the next line.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		cache.statusListener = statusBroadcaster;

		// Register receiver for downloader messages
		if (downloaderReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.music.psalms5.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.music.psalms5.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.music.psalms5.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.music.psalms5.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.music.psalms5.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) 
				broadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		
		// Register receiver for saver messages
		if (saverReceiver == null) {
	    	IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.music.psalms5.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.music.psalms5.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.music.psalms5.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Clearing the pending names when receivers are registered keeps a stale name from
				// blocking the next save or load.
				pendingSaveFile = "";
			}
		}
		
		// Register receiver for loader messages
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.music.psalms5.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.music.psalms5.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.music.psalms5.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.music.psalms5.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, intentFilter);
				pendingLoadFile = "";
			}
		}
		
		// Register receiver for updater messages
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("com.music.psalms5.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.music.psalms5.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.music.psalms5.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT); 
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}

	@Override
	public void onLowMemory() {
        super.onLowMemory();
	}
	
	/** Unregisters the receivers and saves the cache if it has changed. */
    @Override
    public void onDestroy() {
    	if (downloaderReceiver != null) {
        	broadcastManager.unregisterReceiver(downloaderReceiver);
    		downloaderReceiver = null;
    	}

    	if (saverReceiver != null) {
    		broadcastManager.unregisterReceiver(saverReceiver);
    		saverReceiver = null;
    		pendingSaveFile = "";
    	}
    	
    	if (loaderReceiver != null) {
    		broadcastManager.unregisterReceiver(loaderReceiver);
    		loaderReceiver = null;
    		pendingLoadFile = "";
    	}
    	
    	if (updaterReceiver != null) {
    		broadcastManager.unregisterReceiver(updaterReceiver);
    		updaterReceiver = null;
    	}
    	
		// Saving after unregistering the receivers means this service never hears the saver's
		// result.
		saveIfChanged();
		
		if (cache != null) {
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		// After this, the public accessors return empty defaults because cache is null.
		cache = null;
		
		super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are used without a null check, so a start with a null intent
        // or null action throws here.
        String action = intent.getAction();

        if (action.equals("com.music.psalms5.AudioCache.action.START")) {
        	
        } else if (action.equals("com.music.psalms5.AudioCache.action.SAVE_CACHE")) {

        	// Obtain the cache file name from the intent
        	String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
        	
        	// Fall back on the name of the current cache.
        	if ((fileName == null || fileName.length() == 0) && 
        			currentFileName != null && currentFileName.length() > 0) {
        		fileName = currentFileName;
        	}
        	
        	boolean reallySave = true;
        	// With ONLY_IF_CHANGED set, the save is skipped unless a change came after the last
        	// confirmed save started.
        	if (intent.getBooleanExtra("com.music.psalms5.extra.ONLY_IF_CHANGED", false))
        		reallySave = hasChangedSinceSave();
        	
        	if (reallySave)
           		saveCache(fileName);

        } else if (action.equals("com.music.psalms5.AudioCache.action.LOAD_CACHE")) {
        	
			// Obtain the cache file name from the intent
			String fileName = intent.getStringExtra("com.music.psalms5.extra.FILENAME");
        	
        	// Fall back on the name of the current cache.
        	if ((fileName == null || fileName.length() == 0) && 
        			currentFileName != null && currentFileName.length() > 0) {
        		fileName = currentFileName;
        	}
			
            // Load the file if necessary
        	loadFile(fileName);

        } else if (action.equals("com.music.psalms5.AudioCache.action.SET_ITEM")) {
        	
        	
        } else if (action.equals("com.music.psalms5.AudioCache.action.DOWNLOAD")) {
        	String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
        	boolean overwrite = intent.getBooleanExtra("com.music.psalms5.extra.OVERWRITE", false);
        	boolean autoplay = intent.getBooleanExtra("com.music.psalms5.extra.AUTOPLAY", false);
        	PendingIntent autoplayIntent = intent.getParcelableExtra("com.music.psalms5.extra.AUTOPLAY_INTENT");
        	download(fromUrl, overwrite, autoplay, autoplayIntent);
        	
        } else if (action.equals("com.music.psalms5.AudioCache.action.DELETE")) {
        	String fromUrl = intent.getStringExtra("com.music.psalms5.extra.FROM_URI");
        	deleteItem(fromUrl);
        }
        
        // Do not restart the service
        return Service.START_NOT_STICKY;
    }
}
