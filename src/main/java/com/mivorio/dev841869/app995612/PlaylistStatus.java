/*
 * Each of load, expand and save has an in-progress value followed by its outcomes; UNKNOWN comes
 * before any of them.
 */
package com.mivorio.dev841869.app995612;

/**
 * Status of a playlist manager's last load, expand or save, stored by name in its shared
 * preferences and sent with its broadcasts.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
