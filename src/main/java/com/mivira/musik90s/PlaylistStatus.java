/*
 * Lists the states a playlist can be in while it is loaded, expanded and saved, including the
 * error and cancelled outcome of each step.
 */
package com.mivira.musik90s;

/**
 * Every status the playlist manager sets and reports.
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
