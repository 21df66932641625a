/*
 * Covers three stages of a playlist, loading, expanding and saving, each with an in-progress
 * constant and its outcomes.
 */
package com.lorvivex.freekidssongsoffline;

/**
 * State of a playlist manager's last request. The managers store it in their preferences by
 * name() and read it back with valueOf, so the constant names must not change.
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
