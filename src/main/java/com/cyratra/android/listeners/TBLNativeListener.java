package com.cyratra.android.listeners;

/**
 * Listener of a native unit's events, handed on to the unit and to its home-page items.
 */
public interface TBLNativeListener {
}
