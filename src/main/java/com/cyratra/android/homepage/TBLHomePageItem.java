package com.cyratra.android.homepage;

import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.listeners.TBLNativeListener;

/**
 * One recommendation of a unit, shown at a home-page position.
 */
public class TBLHomePageItem {
    private String mRecommendation;
    private TBLNativeListener mTBLNativeListener;
    private TBLHomePageListener mTBLHomePageListener;

    public TBLHomePageItem(String recommendation) {
        mRecommendation = recommendation;
    }

    public String getRecommendation() {
        return mRecommendation;
    }

    public boolean isRecommendationSet() {
        return mRecommendation != null;
    }

    public void setNativeListener(TBLNativeListener tblNativeListener) {
        mTBLNativeListener = tblNativeListener;
    }

    public TBLNativeListener getNativeListener() {
        return mTBLNativeListener;
    }

    public void setHomePageListener(TBLHomePageListener tblHomePageListener) {
        mTBLHomePageListener = tblHomePageListener;
    }

    public TBLHomePageListener getHomePageListener() {
        return mTBLHomePageListener;
    }

    public void clear() {
        mRecommendation = null;
        mTBLNativeListener = null;
        mTBLHomePageListener = null;
    }
}
