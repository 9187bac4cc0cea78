package com.cyratra.android;

/**
 * Listener of a classic unit's resizes: told the unit's height once it is corrected.
 * Subclasses override the callbacks they need.
 */
public class TBLClassicListenerWithCorrectedSizeListener {
    public void onResizeWithCorrectSize(int height) {
    }
}
