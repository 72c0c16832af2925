/*
 * Has the single constant STREAM, so no other source can be chosen.
 */
package com.quavefen.jenniesolosongs;

/**
 * Where tracks are played from.
 */
public enum PlaybackSource {
    STREAM
}
