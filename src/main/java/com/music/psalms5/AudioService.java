package com.music.psalms5;

/**
 * The player's hooks that the PlaylistManager calls. The player itself is not part of this
 * project: each hook only keeps the playlist as the one to play.
 */
public class AudioService {

    /** The playlist to play. */
    static volatile Playlist playlist;

    /**
     * The volatile field makes a playlist set on the PlaylistManager worker thread visible to
     * other threads.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
