package com.LanvoRix.music;

/**
 * Status of Audio586617_PlaylistManager, kept in preferences by name.
 */
public enum PlaylistManagerStatus {
    /**
     * Stored by name, so renaming a constant makes stored values unreadable.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
