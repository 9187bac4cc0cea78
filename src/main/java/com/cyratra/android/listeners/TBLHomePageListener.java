package com.cyratra.android.listeners;

public interface TBLHomePageListener {
    void onHomePageError(String error, String unitName);
}
