/*
 * Names the statuses for loading a stored playlist, expanding its entries and saving it, with
 * in-progress and outcome values for each stage.
 */
package com.evlanex.suarapikatayamhutan;

/**
 * The statuses that the PlaylistManager services set, keep in their shared preferences and
 * broadcast by name.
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
