/*
 * Playlist manager states, grouped by phase: loading outcomes, expansion outcomes and save
 * outcomes.
 */
package com.dalviza.dynamite.Fuazan;

/**
 * The states a PlaylistManager goes through; stored by name in shared preferences.
 */
public enum PlaylistStatus {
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
