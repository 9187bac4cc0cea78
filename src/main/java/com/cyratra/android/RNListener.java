/*
 * Listener whose corrected-size callback only delegates to the parent implementation.
 */
package com.cyratra.android;

public class RNListener extends TBLClassicListenerWithCorrectedSizeListener {
    @Override
    public void onResizeWithCorrectSize(int height) {
        super.onResizeWithCorrectSize(height);
    }
}
