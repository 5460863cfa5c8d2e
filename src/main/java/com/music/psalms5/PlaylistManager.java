/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * while a cancel request is acted on at once in onStartCommand on the main thread through volatile
 * fields. Each step records a PlaylistStatus both in a field and in SharedPreferences, so other
 * components can poll it through the static readers. The loaded or expanded playlist is kept in
 * the static currentPlaylist, and LocalBroadcastManager broadcasts carry only its id and filename.
 * EXPAND and SAVE work on currentPlaylist, so a successful LOAD or a call to setCurrentPlaylist
 * has to come first.
 */
package com.music.psalms5;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class loads, expands and saves playlists
 * on a background thread.
 * To track the progress, watch for the notifications
 * sent via LocalBroadcastManager
 */
public class PlaylistManager extends IntentService {
    /**
     * Set in onCreate before any intent is handled, and used for every broadcast, so only
     * receivers in this process hear them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Actions and broadcasts of the PlaylistManager
    // are prefixed with this.

    public static String getPrefix() {
        // readStatus and saveStatus use this same string, without the trailing period, as the
        // SharedPreferences file name.
        return "com.music.psalms5.Audioplayer_1604035040_82476de044.PlaylistManager.";
    }

    /**
     * ACTION_CANCEL is acted on in onStartCommand; onHandleIntent ignores it.
     */
    static final String ACTION_LOAD = getPrefix() + "action.LOAD";
    static final String ACTION_EXPAND = getPrefix() + "action.EXPAND";
    static final String ACTION_SAVE = getPrefix() + "action.SAVE";
    static final String ACTION_CANCEL = getPrefix() + "action.CANCEL";

    /**
     * Receivers read EXTRA_FILENAME, EXTRA_PLAYLIST_ID or EXTRA_STATUS from these, depending on
     * which one was sent.
     */
    static final String BROADCAST_PLAYLIST_SAVED   = getPrefix() + "broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_PLAYLIST_LOADED  = getPrefix() + "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_ERROR = getPrefix() + "broadcast.ERROR";

    // Keys to the extras use a shorter prefix
    static final String EXTRA_PLAYLIST_ID  = "com.music.psalms5.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * A value of zero or less accepts a saved playlist of any age; when the extra is absent,
     * onHandleIntent uses 24 hours.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.music.psalms5.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * These four extras hold ids of string-array resources for EXPAND, and each defaults to 0 when
     * absent.
     */
    static final String EXTRA_FILES_RES_ID = "com.music.psalms5.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.music.psalms5.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.music.psalms5.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.music.psalms5.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Ignored when EXTRA_FILENAME is the empty string.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.music.psalms5.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_FILENAME = "com.music.psalms5.PlaylistManager.extra.FILENAME";
    /**
     * Holds PlaylistStatus.name(), not the enum itself.
     */
    static final String EXTRA_STATUS = "com.music.psalms5.PlaylistManager.extra.STATUS";

    /**
     * Static, so it outlives the service instance; it holds the last playlist that was loaded
     * fresh or expanded.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * once set it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whichever job the worker thread is
     * running.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * A max age of 0 means the load never ends as STALE.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns a playlist only for a fresh, uncancelled, successful load; otherwise returns null
     * and leaves a status explaining why, which onHandleIntent then reports.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            // This local status shadows the field. Only the catch blocks and a failed load set it,
            // so the success, stale and cancel paths keep the status already written inside the try.
            PlaylistStatus status = null;
            try {
                // Taken before load() so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);
                // A cancelled load sets no status here; onHandleIntent detects the cancellation
                // and sets CANCELLED_LOADING.
                if (!playlistLoader.isCancelled() && playlistLoader.state != Playlist.PlaylistLoader.LoadState.FAILED) {
                    long age = now - playlistLoader.timestamp;
                    // With maxAge 86400000 (one day) and a timestamp 90000000 ms before now, age
                    // exceeds maxAge and the result is STALE; a timestamp later than now gives a
                    // negative age, which is also STALE unless maxAge is zero or less.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = new Playlist(playlistLoader, this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService learns of the playlist before onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    status = PlaylistStatus.ERROR_LOADING;
                }
            } catch (FileNotFoundException e) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
            if (status != null) {
                setStatus(status);
            }
        }
        return playlist;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE will use.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Persists as well as storing, so the static readers see every transition.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    /**
     * Sends the status field's name, so callers call setStatus first, as every call site here
     * does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent statusIntent = new Intent();
        statusIntent.setAction(BROADCAST_ERROR);
        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
        statusIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            statusIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            statusIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * A null playlist, a null filename or an empty filename gives ERROR_SAVING without touching
     * storage.
     */
    private void savePlaylist(Playlist input, String filename) {
        if (input == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistLoader, so a cancel during the save marks this saving loader, while
            // onDestroy leaves it alone because the status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(input);

            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    Intent statusIntent = new Intent();
                    statusIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    statusIntent.putExtra(EXTRA_FILENAME, filename);
                    localBroadcastManager.sendBroadcast(statusIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    //-------------------------------------------------------------------------
    // Static methods for external access to saved status
    //-------------------------------------------------------------------------

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored; a stored string that is not a PlaylistStatus
     * constant name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(
                "com.music.psalms5.Audioplayer_1604035040_82476de044.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Like the two readers below, this reads the persisted value, so it reflects the last status
     * written by any instance.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus savedStatus = readStatus(context);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * commit() writes synchronously, so once setStatus returns, a reader on another thread sees
     * the new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.music.psalms5.Audioplayer_1604035040_82476de044.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    //-------------------------------------------------------------------------
    // Methods required for extending instances of IntentService
    //-------------------------------------------------------------------------

    public PlaylistManager() {
        // The name given to the worker thread.
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so it can reach a job already
        // running on the worker thread.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // Stopping the service leads to onDestroy, which also cancels an expander or loader
            // that has not finished.
            stopSelf();
        }
        // The cancel intent is still queued, which is why onHandleIntent has an empty branch for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader used for saving is left alone so that a save in progress is not interrupted.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == Playlist.PlaylistLoader.LoadState.NOT_STARTED||
                playlistLoader.state == Playlist.PlaylistLoader.LoadState.RUNNING) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (
            playlistExpander.state == Playlist.PlaylistExpander.ExpandState.NOT_STARTED ||
            playlistExpander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {

            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // Called on the worker thread with one queued intent at a time.
        if (workIntent != null) {
            final String action = workIntent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Written before the filename is checked, so isLoadingOrExpanding is true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                // 24*60*60*1000 = 86400000 ms, used only when the extra is missing.
                long maxAge = workIntent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24*60*60*1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked first and wins even when a playlist was loaded.
                    if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null) {
                        // broadcast the playlist
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_LOADED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is kept in a static,
                            // only its id goes into the intent
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_FILENAME, filename);
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                    }
                    else {
                        // instead of the playlist, broadcast the
                        // PlaylistStatus of the failed load
                        Intent statusIntent = new Intent();
                        // The status sent is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        localBroadcastManager.sendBroadcast(statusIntent);
                    }
                }
            } else
            if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the playlist kept from an earlier load or expand.
                playlist = currentPlaylist;
                if (playlist != null) {
                    String sourcePlaylistId = playlist.id;
                    int filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = workIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = workIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding =
                            !"".equals(filename) &&
                            workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // The source id goes into the error broadcast so receivers know which playlist
                    // was not expanded.
                    if (cancelled) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist != null) {
                        // expand the playlist with the string arrays from the resources
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before expanding so that a cancel can reach it
                            // during expand().
                            playlistExpander = new Playlist.PlaylistExpander(
                                    playlist.id, playlist.tracks);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                // Defaults from the source playlist are copied to the expander
                                // before expand() runs.
                                playlistExpander.basePath = playlist.basePath;
                                playlistExpander.defaultDescription = playlist.defaultDescription;
                                playlistExpander.defaultTitle = playlist.defaultTitle;
                                playlistExpander.defaultTrackType = playlist.defaultTrackType;
                                // The expanded result replaces the local playlist; currentPlaylist
                                // changes only after the checks below.
                                playlist = playlistExpander.expand(
                                        files, titles, descriptions, trackTypes)
                                    .toPlaylist();
                            }
                            else {
                                playlist = null;
                            }
                        }
                        else {
                            playlist = null;
                        }
                    }

                    // A cancellation during expand() discards the result even if one was produced.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        playlist = null;
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast goes out.
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent intent = new Intent();
                            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            // the playlist itself is kept in a static,
                            // only its id goes into the intent
                            currentPlaylist = playlist;
                            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(intent);
                        }
                        // The save runs inside this same request, so the status then moves from
                        // EXPANDED to SAVING, and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    }
                    else {
                        // Reached when resources or the expander were unavailable.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                }
                else {
                    // There was no current playlist, so there is no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again, or ERROR_SAVING when currentPlaylist is null or
                // the filename is missing or empty.
                setStatus(PlaylistStatus.SAVING);
                String filename = workIntent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
}
