/*
 * Names each stage of loading, expanding and saving a playlist, with its in-progress, done, error
 * and cancelled outcomes.
 */
package com.quavefen.jenniesolosongs;

/**
 * What the playlist manager last did with a playlist. The manager keeps the name of the constant
 * in its preferences, so the names must not change.
 */
public enum LoadStatus {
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
