/*
 * Drives the app's services from start to end and prints what they report. The cache service is
 * started and pointed at a named cache. It downloads each URL given in -Durls and saves the cache;
 * then the collected broadcasts and each item's status, cached flag and path are printed. Next, an
 * empty playlist rooted at the cache directory is expanded from the resource arrays and saved
 * under the playlist name, then loaded back, and its broadcasts and tracks are printed. Between
 * steps, ServiceRunner works off every started service and delivers the broadcasts they send.
 */
package com.music.psalms5;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: plays the part of its other components and of Android around its services.
 * Run as mvn -q test -Dtest=Example -Durls=URL,URL -Dcache=NAME -Dplaylist=NAME (see README.md).
 * It is not named like a test, so a plain mvn test does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Action names are this prefix plus "action.", and broadcast names are this prefix plus
     * "broadcast.".
     */
    private static final String PLAYLIST_MANAGER = PlaylistManager.getPrefix();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The receiver registered by ServiceRunner.listen appends to this list. print empties it, so
     * each printout holds only the broadcasts since the one before.
     */
    private List<Intent> broadcasts;

    private void print() {
        for (Intent intent : broadcasts) {
            StringBuilder line = new StringBuilder("broadcast " + intent.getAction());
            Bundle extras = intent.getExtras();
            // getExtras gives null for an intent without extras, so an empty list stands in and
            // the line holds just the action.
            for (String key : extras != null ? extras.keySet() : new ArrayList<String>()) {
                // Each key is cut to what follows its last dot, so
                // "com.music.psalms5.extra.FROM_URI" prints as FROM_URI; a key with no dot gives
                // lastIndexOf -1 and is printed whole.
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=').append(extras.get(key));
            }
            System.out.println(line);
        }
        broadcasts.clear();
    }

    private Intent cacheIntent(String action) {
        return new Intent(context, AudioCacheService.class).setAction("com.music.psalms5.AudioCache.action." + action);
    }

    @Test
    public void run() throws Exception {
        ServiceRunner runner = new ServiceRunner();
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "ERROR",
                "SAVED", "LOADED", "DELETED", "CANCELLED"}) actions.add("com.music.psalms5.AudioCache.broadcast." + name);
        for (String name : new String[] {"PLAYLIST_SAVED", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "ERROR"}) actions.add(PLAYLIST_MANAGER + "broadcast." + name);
        // Listening begins before any service starts, so no broadcast is missed.
        broadcasts = runner.listen(actions.toArray(new String[0]));

        context.startService(cacheIntent("START"));
        // START runs first, so bind finds the running service instead of creating a second one.
        runner.run();
        AudioCacheService service = runner.bind(AudioCacheService.class);
        service.switchCache(System.getProperty("cache", "cache"), false);
        // With -Durls left out, splitting "" yields one empty string, so a single DOWNLOAD with an
        // empty URL is still started.
        String[] urls = System.getProperty("urls", "").split(",");
        for (String url : urls) {
            context.startService(cacheIntent("DOWNLOAD").putExtra("com.music.psalms5.extra.FROM_URI", url));
        }
        // All downloads are queued before this run, so ServiceRunner hands them to the service
        // together.
        runner.run();
        context.startService(cacheIntent("SAVE_CACHE"));
        runner.run();
        print();
        for (String url : urls) {
            CacheItem item = service.getItem(url);
            System.out.println("item " + url + " status=" + item.status + " cached=" + item.cached + " path=" + item.path);
        }

        String playlist = System.getProperty("playlist", "playlist");
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander(playlist, new ArrayList<Playlist.Track>());
        start.basePath = service.getAudioCacheDir() + "/";
        // EXPAND adds to the current playlist, so the empty one must be set first.
        PlaylistManager.setCurrentPlaylist(start.toPlaylist());
        context.startService(new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, context,
                PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, playlist));
        // With EXTRA_SAVE_AFTER_EXPANDING the expansion also writes the playlist to the file named
        // by EXTRA_FILENAME, which the load below reads back.
        runner.run();
        context.startService(PlaylistManager.createLoadIntent(context, playlist));
        runner.run();
        print();
        for (Playlist.Track track : PlaylistManager.getCurrentPlaylist().tracks) {
            System.out.println("track " + track.url + " title=" + track.title + " type=" + track.trackType);
        }
    }
}
