package com.ixlerel.dev5820.app776016;

/**
 * What a playlist manager is doing or last did. The names are stored in shared preferences and
 * sent in broadcasts, so they must not change.
 */
public enum PlaylistStatus {
    /**
     * Constants may be added anywhere; renaming or removing one breaks the stored names.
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
