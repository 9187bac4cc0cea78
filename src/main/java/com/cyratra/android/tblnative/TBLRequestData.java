package com.cyratra.android.tblnative;

/**
 * What a native unit asks the recommendation service for.
 */
public class TBLRequestData {
    private boolean mAvailable;
    private int mRecCount;
    private String mViewId;
    private boolean mShouldExecuteFirstBatchOnly;
    private String mTargetType;
    private String mUserUnifiedId;

    public TBLRequestData setAvailable(boolean available) {
        mAvailable = available;
        return this;
    }

    public TBLRequestData setRecCount(int recCount) {
        mRecCount = recCount;
        return this;
    }

    public TBLRequestData setViewId(String viewId) {
        mViewId = viewId;
        return this;
    }

    public TBLRequestData setShouldExecuteFirstBatchOnly() {
        mShouldExecuteFirstBatchOnly = true;
        return this;
    }

    public TBLRequestData setTargetType(String targetType) {
        mTargetType = targetType;
        return this;
    }

    public TBLRequestData setUserUnifiedId(String userUnifiedId) {
        mUserUnifiedId = userUnifiedId;
        return this;
    }

    public boolean isAvailable() {
        return mAvailable;
    }

    public int getRecCount() {
        return mRecCount;
    }

    public String getViewId() {
        return mViewId;
    }

    public String getTargetType() {
        return mTargetType;
    }

    public String getUserUnifiedId() {
        return mUserUnifiedId;
    }
}
