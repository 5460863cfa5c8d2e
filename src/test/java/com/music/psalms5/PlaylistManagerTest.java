package com.music.psalms5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * run strips this prefix from broadcast actions, leaving names such as PLAYLIST_SAVED.
     */
    private static final String PREFIX = PlaylistManager.getPrefix() + "broadcast.";

    private final ContextWrapper context = RuntimeEnvironment.getApplication();
    private ServiceRunner runner;
    private List<Intent> broadcasts;

    @Before
    public void setUp() throws Exception {
        // A fresh runner clears the broadcast manager, so receivers from an earlier test no longer
        // record anything.
        runner = new ServiceRunner();
        broadcasts = runner.listen(PREFIX + "PLAYLIST_SAVED", PREFIX + "PLAYLIST_LOADED",
                PREFIX + "PLAYLIST_NOT_LOADED", PREFIX + "PLAYLIST_EXPANDED", PREFIX + "ERROR");
        Playlist.PlaylistExpander start = new Playlist.PlaylistExpander("psalms", new ArrayList<Playlist.Track>());
        start.basePath = "file:///music/";
        start.defaultTitle = "Psalm";
        // The current playlist is held in a static field of PlaylistManager, so each test resets
        // it.
        PlaylistManager.setCurrentPlaylist(start.toPlaylist());
    }

    private Intent intent(String action) {
        // The explicit component lets ServiceRunner find the service class from the intent.
        return new Intent(PlaylistManager.getPrefix() + "action." + action,
                null, context, PlaylistManager.class);
    }

    private Intent expandIntent() {
        return intent("EXPAND")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
    }

    private Intent saveIntent(String filename) {
        return intent("SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Runs the intents in one go and gives each broadcast as its name and the status it carries. */
    private List<String> run(Intent... intents) throws Exception {
        // Cleared first, so the result lists only broadcasts caused by these intents.
        broadcasts.clear();
        // All intents are started before the single run, so a CANCEL reaches the service together
        // with the load or expansion it stops.
        for (Intent intent : intents) context.startService(intent);
        runner.run();
        List<String> seen = new ArrayList<>();
        for (Intent intent : broadcasts) {
            String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
            // For example, "…broadcast.PLAYLIST_NOT_LOADED" with status NOT_FOUND gives
            // "PLAYLIST_NOT_LOADED NOT_FOUND", while a broadcast without a status gives its name
            // alone.
            seen.add(intent.getAction().substring(PREFIX.length()) + (status != null ? " " + status : ""));
        }
        return seen;
    }

    private PlaylistStatus status() {
        return PlaylistManager.readStatus(context);
    }

    @Test
    public void expandAddsTheResourceTracksHandsThemToThePlayerAndSaves() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent()
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(PlaylistManager.EXTRA_FILENAME, "expanded")));

        Playlist expanded = PlaylistManager.getCurrentPlaylist();
        assertEquals(2, expanded.tracks.size());
        // The track URL is the base path plus the resource file name, and the title is the default
        // title plus the track number.
        assertEquals("file:///music/psalm_2.mp3", expanded.tracks.get(1).url);
        assertEquals("Psalm 2", expanded.tracks.get(1).title);
        assertEquals(expanded, AudioService.playlist);
        assertEquals(PlaylistStatus.SAVED, status());
        assertTrue(context.getFileStreamPath("expanded").exists());
    }

    @Test
    public void loadBringsBackTheSavedPlaylist() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent(), saveIntent("saved")));
        // Clearing the current playlist ensures that what is checked next can only come from the
        // saved file.
        PlaylistManager.setCurrentPlaylist(null);

        assertEquals(Arrays.asList("PLAYLIST_LOADED"),
                run(PlaylistManager.createLoadIntent(context, "saved")));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("psalms", loaded.id);
        assertEquals("Blessed is the man", loaded.tracks.get(0).description);
        assertEquals("Psalm", loaded.defaultTitle);
        assertEquals(loaded, AudioService.playlist);
        assertEquals(PlaylistStatus.FRESH, status());
        assertFalse(PlaylistManager.isLoadingOrExpanding(context));
    }

    @Test
    public void loadTellsWhyNothingWasLoaded() throws Exception {
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND"),
                run(PlaylistManager.createLoadIntent(context, "absent")));

        run(saveIntent("old"));
        // Sleeping 5 ms makes the saved file older than the 1 ms maximum age given below, so the
        // load reports STALE.
        Thread.sleep(5);
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE"), run(intent("LOAD")
                .putExtra(PlaylistManager.EXTRA_FILENAME, "old")
                .putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1L)));

        // These bytes are not a saved playlist, so the load fails and the stored status becomes
        // ERROR_LOADING.
        try (OutputStream out = context.openFileOutput("broken", Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes("UTF-8"));
        }
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED ERROR_LOADING"),
                run(PlaylistManager.createLoadIntent(context, "broken")));
        assertEquals(PlaylistStatus.ERROR_LOADING, status());
    }

    @Test
    public void saveWithoutFileNameFails() throws Exception {
        // A save without a file name ends in an ERROR broadcast carrying ERROR_SAVING, and the
        // saving flag is still cleared.
        assertEquals(Arrays.asList("ERROR ERROR_SAVING"), run(saveIntent(null)));
        assertFalse(PlaylistManager.isSavingOrExpanding(context));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() throws Exception {
        run(saveIntent("cancelled"));
        // The load is cancelled before it finishes, so the only broadcast is the error and no
        // PLAYLIST_LOADED follows.
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), run(
                PlaylistManager.createLoadIntent(context, "cancelled"), intent("CANCEL")));
        // Only the first broadcast after the expansion is checked.
        assertEquals("ERROR CANCELLED_EXPANDING", run(expandIntent(), intent("CANCEL")).get(0));
        assertFalse(PlaylistManager.isExpanding(context));
    }
}
