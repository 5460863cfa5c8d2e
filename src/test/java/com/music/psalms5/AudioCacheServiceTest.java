/*
 * Robolectric tests that drive AudioCacheService through a ServiceRunner: the tests call its run
 * after each request before checking results, and its listen list gathers the service's local
 * broadcasts. Downloads use file: URLs of small temporary files, and saved caches are checked by
 * reading their files back with AudioCacheMap.readFrom. The cases cover downloading with autoplay,
 * a refused content type, repeat requests, deletion and its failure, switching and merging named
 * caches, saving only when changed, recording a download for a cache that is no longer current,
 * and dropping the least recently used entry.
 */
package com.music.psalms5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.music.psalms5.CacheItem.CacheStatus;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * seen strips this prefix to name each broadcast.
     */
    private static final String BROADCAST = "com.music.psalms5.AudioCache.broadcast.";
    /**
     * Written into every source file and compared with the downloaded copy.
     */
    private static final byte[] AUDIO = {1, 2, 3, 4};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private AudioCacheService service;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        runner = new ServiceRunner();
        service = runner.bind(AudioCacheService.class);
        List<String> actions = new ArrayList<>();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE",
                "ERROR", "SAVED", "LOADED", "DELETED"}) actions.add(BROADCAST + name);
        // Only these eight actions are gathered, so the helper services' own broadcasts, such as
        // FileDownloader's, are not counted.
        broadcasts = runner.listen(actions.toArray(new String[0]));
    }

    private String fileUrl(String name) throws Exception {
        File file = folder.newFile(name);
        Files.write(file.toPath(), AUDIO);
        // A file: URI, which the downloader opens through URLConnection just like an http URL.
        return file.toURI().toString();
    }

    /** Downloads a file: URL of that name through the service, and forgets what that broadcast. */
    private String download(String name) throws Exception {
        String url = fileUrl(name);
        service.downloadItem(url);
        runner.run();
        // Clearing keeps the setup's broadcasts out of the test's own checks.
        broadcasts.clear();
        return url;
    }

    /** Switches to the named cache, whose file is not there yet, and forgets what that broadcast. */
    private void useCache(String name) throws Exception {
        service.switchCache(name, false);
        runner.run();
        broadcasts.clear();
    }

    private void startService(String action, String extra, Object value) throws Exception {
        Intent intent = new Intent(context, AudioCacheService.class).setAction("com.music.psalms5.AudioCache.action." + action);
        if (value instanceof String) intent.putExtra(extra, (String) value);
        if (value instanceof Boolean) intent.putExtra(extra, (Boolean) value);
        context.startService(intent);
        runner.run();
    }

    /** The broadcasts seen, a status change by its status. */
    private List<String> seen() {
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra("com.music.psalms5.extra.STATUS");
            // A broadcast with a STATUS extra is named by that status, for example QUEUED; any
            // other is named by the rest of its action, for example LOADED.
            names.add(status != null ? status : intent.getAction().substring(BROADCAST.length()));
        }
        return names;
    }

    private AudioCacheMap readCacheFile(String name) throws Exception {
        // Reads with the service's default size, the same limit the cache lives under.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try (FileInputStream in = context.openFileInput(name)) {
            map.readFrom(in);
        }
        return map;
    }

    @Test
    public void downloadIsFetchedCachedAnnouncedAndSaved() throws Exception {
        useCache("download");
        String url = fileUrl("psalm1.mp3");
        // The test expects this intent to be sent when the download finishes, because AUTOPLAY is
        // set.
        PendingIntent autoplay = PendingIntent.getBroadcast(context, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        context.startService(new Intent(context, AudioCacheService.class)
                .setAction("com.music.psalms5.AudioCache.action.DOWNLOAD")
                .putExtra("com.music.psalms5.extra.FROM_URI", url)
                .putExtra("com.music.psalms5.extra.AUTOPLAY", true)
                .putExtra("com.music.psalms5.extra.AUTOPLAY_INTENT", autoplay));
        runner.run();

        // The list pins both the order and the count of announcements, from QUEUED through to the
        // cache being saved.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADING", "DOWNLOADED", "DOWNLOADED", "SAVED"), seen());
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        // The autoplay PendingIntent must be the first broadcast the shadow application recorded.
        assertEquals("test.AUTOPLAY", shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
        assertTrue(readCacheFile("download").isCached(url));
        // The service must leave the foreground once its work is done.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedHtmlAnswerEndsInError() throws Exception {
        // URLConnection reports text/html for a file name ending in .html, and the test expects
        // the service to refuse that type.
        String url = fileUrl("page.html");
        assertTrue(service.downloadItem(url));
        runner.run();

        assertEquals(CacheStatus.ERROR, service.getItem(url).status);
        assertTrue(seen().contains("ERROR"));
        // The path stays known while the file itself has been removed.
        assertFalse(new File(service.getItemPath(url)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedUrlAnswersAtOnceAndLeavesNoDownloadCounted() throws Exception {
        useCache("again");
        String first = download("first.mp3");

        assertTrue(service.downloadItem(first));
        runner.run();
        // A second request for a cached URL only announces READY and ALREADY_IN_CACHE, with no new
        // download.
        assertEquals(Arrays.asList("READY", "ALREADY_IN_CACHE"), seen());

        String second = fileUrl("second.mp3");
        // The 2 ms pauses keep successive steps at different millisecond clock readings.
        Thread.sleep(2);
        service.downloadItem(second);
        runner.run();
        assertTrue(seen().contains("SAVED"));
        assertTrue(readCacheFile("again").isCached(second));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String url = download("gone.mp3");
        String path = service.getItemPath(url);

        startService("DELETE", "com.music.psalms5.extra.FROM_URI", url);
        // Deleting announces READY and then DELETED.
        assertEquals(Arrays.asList("READY", "DELETED"), seen());
        assertFalse(new File(path).exists());
        assertFalse(service.isItemCached(url));
    }

    @Test
    public void failedDeleteIsReported() throws Exception {
        String url = download("kept.mp3");
        // A folder that is not empty cannot be deleted.
        File path = new File(service.getItemPath(url));
        path.delete();
        new File(path, "inside").mkdirs();

        assertTrue(service.deleteItem(url));
        runner.run();
        // The message must be the app's unable_to_delete_file string filled in with the path.
        assertEquals(context.getString(R.string.unable_to_delete_file, path.getPath()),
                broadcasts.get(0).getStringExtra("com.music.psalms5.extra.ERROR_MESSAGE"));
        // A failed delete leaves the entry marked as cached.
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void switchLoadsTheNamedCacheFileOrReportsItMissing() throws Exception {
        useCache("stored");
        String url = download("stored.mp3");
        useCache("missing");
        // Gone from memory, as after a restart of the app: the cache comes from its file.
        AudioCacheService.putCacheMap("stored", null);
        assertFalse(service.hasItem(url));

        service.switchCache("stored", false);
        runner.run();
        // The switch read the cache back from its file and announced only LOADED.
        assertEquals(Arrays.asList("LOADED"), seen());
        assertTrue(service.isItemCached(url));

        startService("LOAD_CACHE", "com.music.psalms5.extra.FILENAME", "not-there");
        // The earlier LOADED was not cleared, so the absent file adds a single ERROR after it.
        assertEquals(Arrays.asList("LOADED", "ERROR"), seen());
    }

    @Test
    public void saveIntentWritesTheCacheOnlyIfChangedWhenAsked() throws Exception {
        useCache("saved");
        service.setStatus("http://psalms/1.mp3", CacheStatus.QUEUED);
        Thread.sleep(2);
        startService("SAVE_CACHE", "com.music.psalms5.extra.ONLY_IF_CHANGED", true);
        startService("SAVE_CACHE", "com.music.psalms5.extra.ONLY_IF_CHANGED", true);
        // Two ONLY_IF_CHANGED saves after one change write once, giving a single SAVED.
        assertEquals(Arrays.asList("QUEUED", "SAVED"), seen());
        assertTrue(readCacheFile("saved").containsItem("http://psalms/1.mp3"));

        // A change made while a save runs is still to be saved when that save ends.
        service.saveCache("saved");
        Thread.sleep(2);
        service.setStatus("http://psalms/1.mp3", CacheStatus.READY);
        Thread.sleep(2);
        runner.run();
        broadcasts.clear();
        // The change made during the earlier save makes this ONLY_IF_CHANGED save write again.
        startService("SAVE_CACHE", "com.music.psalms5.extra.ONLY_IF_CHANGED", true);
        assertEquals(Arrays.asList("SAVED"), seen());

        Thread.sleep(2);
        service.setStatus("http://psalms/2.mp3", CacheStatus.QUEUED);
        // onDestroy is called directly; after run, the file must hold the entry created just
        // before it.
        service.onDestroy();
        runner.run();
        assertTrue(readCacheFile("saved").containsItem("http://psalms/2.mp3"));
    }

    @Test
    public void mergeTakesInAnotherCacheFileAndDeletesIt() throws Exception {
        useCache("other");
        service.setStatus("http://psalms/other.mp3", CacheStatus.QUEUED);
        service.saveCache("other");
        useCache("current");
        service.setStatus("http://psalms/current.mp3", CacheStatus.QUEUED);
        runner.run();
        broadcasts.clear();

        // Starts the loader itself with MERGE_AND_DELETE. The service is expected to merge "other"
        // into the current cache and then delete that file.
        context.startService(new Intent(context, AudioCacheLoader.class)
                .putExtra("com.music.psalms5.extra.FILENAME", "other")
                .putExtra("com.music.psalms5.extra.MERGE_AND_DELETE", true));
        runner.run();
        assertEquals(Arrays.asList("LOADED"), seen());
        assertTrue(service.hasItem("http://psalms/other.mp3"));
        assertTrue(service.hasItem("http://psalms/current.mp3"));
        assertFalse(context.getFileStreamPath("other").exists());
    }

    @Test
    public void downloadForACacheNoLongerCurrentIsRecordedInItsFile() throws Exception {
        useCache("left");
        String url = fileUrl("left.mp3");
        service.downloadItem(url);
        // Switching before run makes the download finish after its cache has stopped being
        // current, so its result must go to the "left" file rather than to the current map.
        service.switchCache("now", false);
        runner.run();

        assertFalse(service.hasItem(url));
        assertTrue(seen().contains("DOWNLOADED"));
        AudioCacheMap left = readCacheFile("left");
        assertTrue(left.isCached(url));
        assertEquals(CacheStatus.DOWNLOADED, left.getItem(url).status);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void itemsAreQueriedAndUpdatedWithEveryStatusChangeBroadcast() throws Exception {
        String url = "http://psalms/23.mp3";
        service.setStatus(url, CacheStatus.QUEUED);
        service.updateItem(url, 4, CacheStatus.DOWNLOADING);
        service.updateProgress(url, 50);
        service.setItemFlag(url, true);
        service.setStatus(url, CacheStatus.DOWNLOADING);
        runner.run();

        CacheItem item = service.getItem(url);
        assertEquals(4, item.currentChapter);
        assertEquals(50, item.progress);
        assertTrue(service.hasItem(url) && service.isItemCached(url));
        assertFalse(service.hasItem("http://psalms/24.mp3"));
        // Only changes are announced: updateItem already moved the status to DOWNLOADING, so the
        // later setStatus to the same value adds nothing.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING"), seen());

        String local = download("psalm23.mp3");
        assertEquals("psalm23.mp3", service.getItemFileName(local));
        // The path is the cache folder joined with the URL's last path segment.
        assertEquals(new File(service.getAudioCacheDir(), "psalm23.mp3").getPath(), service.getItemPath(local));
    }

    @Test
    public void leastRecentlyUsedEntryBeyondTheSizeIsDroppedWithItsFile() throws Exception {
        String url = download("oldest.mp3");
        String path = service.getItemPath(url);

        // With size N, the downloaded entry plus N new ones make N+1 entries after the last call,
        // so the downloaded entry, the eldest, is dropped.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); i++) {
            service.setItemFlag("http://psalms/" + i + ".mp3", false);
        }
        runner.run();
        assertFalse(service.hasItem(url));
        assertFalse(new File(path).exists());
        // The single DELETED is for the dropped file; the setItemFlag calls announce nothing.
        assertEquals(Arrays.asList("DELETED"), seen());
        // 0.mp3 stays, because it is now the eldest of exactly N entries.
        assertTrue(service.hasItem("http://psalms/0.mp3"));
    }
}
