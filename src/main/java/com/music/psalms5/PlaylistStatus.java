package com.music.psalms5;

/** Status of the PlaylistManager's last job, as it stores and broadcasts it. */
public enum PlaylistStatus {
    /**
     * UNKNOWN is kept apart from the three job groups below: it belongs to no load, expand or save
     * job.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, CANCELLED_EXPANDING, ERROR_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
