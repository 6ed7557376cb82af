package com.dorvania.ZikosAppsDev;

/**
 * Where the playlist manager stands with its last request
 */
public enum PlaylistStatus {
    /**
     * Values come in groups per request kind: loading, expanding and saving, each with its
     * outcomes.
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
    CANCELLED_EXPANDING,
    ERROR_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
