/*
 * Names the loading, expanding and saving phases with their outcomes; because values are stored by
 * name, renaming a constant orphans stored values.
 */
package com.meldaria.app;

/**
 * Status of {@link PlaylistManager}, persisted by name in its
 * shared preferences.
 */
public enum PlaylistManagerStatus {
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
