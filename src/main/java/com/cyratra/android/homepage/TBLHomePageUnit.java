/*
 * Represents one recommendation unit inside a home-page list that starts at an absolute list
 * position. It turns absolute positions into unit-relative indexes and drives a fetch state
 * machine stored in mFetchingStatus. fetchContent() clears this unit's items, resets its state and
 * hands the unit to the data provider for download. The two-argument fetchContent builds request
 * data once, moves INIT to PENDING_REQUEST and asks the native unit for recommendations, retrying
 * on failure up to the provider's limit before it settles in FAILURE. shouldPositionBeSwapped
 * combines the config with that state, and clear releases the native unit, the listeners, the
 * cached items and the provider.
 */
package com.cyratra.android.homepage;

import android.text.TextUtils;

import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.listeners.TBLNativeListener;
import com.cyratra.android.tblnative.TBLNativeUnit;
import com.cyratra.android.tblnative.TBLRecommendationRequestCallback;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.tblnative.TBLRequestData;
import com.cyratra.android.utils.TBLLogger;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class TBLHomePageUnit {

    private static final String TAG = "TBLHomePageUnit";

    /**
     * used for determine if we currently fetching
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface FETCHING_STATE {
        /**
         * INIT means a request may be sent, and PENDING_REQUEST means one is outstanding.
         * COMPLETED is set on success, and FAILURE once retries run out.
         */
        int INIT = 0;
        int PENDING_REQUEST = 1;
        int COMPLETED = 2;
        int FAILURE = 3;
    }

    private TBLHomePageDataProvider mTBLHomePageDataProvider;
    private TBLNativeListener mTBLNativeListener;
    private TBLHomePageListener mTBLHomePageListener;
    /**
     * The target type and unified id are copied into the request data only when they are non-empty
     * and only at the moment that data is built.
     */
    private String mTargetType;
    private String mUnifiedId;

    /**
     * Start position of this HomePageUnit
     */
    private Integer mStartPositionIndex = null;

    /**
     * the times we tried to request the api to get the content from the backend
     */
    private final AtomicInteger mNumberOfRetryAttempts = new AtomicInteger(0);

    private TBLNativeUnit mTBLNativeUnit;
    private final String mPublisherName;
    private final String mUnitName;
    /**
     * A value of zero or less makes every two-argument fetchContent call cancel.
     */
    private final int mReqCount;
    private final AtomicInteger mFetchingStatus;
    private final String mViewId;
    /**
     * Built lazily on the first request of a fetch cycle and reused for its retries.
     * resetUnitToDefault sets it back to null.
     */
    private TBLRequestData mTBLRequestData;
    private long mLastFetchContentTimestamp;
    /**
     * While a request is pending, new fetchContent() calls are held off until more than 40,000 ms
     * have passed since the last accepted call.
     */
    private final long MAX_INTERVAL_BETWEEN_FETCH_CONTENT_IN_MILLISECONDS = 40 * 1000L;

    public TBLHomePageUnit(TBLHomePageDataProvider tblHomePageDataProvider,
                           String publisherName,
                           String unitName,
                           int reqCount,
                           String viewId) {

        mTBLHomePageDataProvider = tblHomePageDataProvider;
        mPublisherName = publisherName;
        mUnitName = unitName;
        mReqCount = reqCount;
        mViewId = viewId;
        // Every unit starts in INIT, so its first two-argument fetch is allowed.
        mFetchingStatus = new AtomicInteger(FETCHING_STATE.INIT);
    }


    /**
     * Set this before the native listener, because setTBLNativeListener ignores its argument while
     * no native unit exists.
     */
    public void setTBLNativeUnit(TBLNativeUnit tblNativeUnit) {
        mTBLNativeUnit = tblNativeUnit;
    }

    public void setStartPositionIndex(Integer startPositionIndex) {
        mStartPositionIndex = startPositionIndex;
    }

    Integer getStartPositionIndex() {
        return mStartPositionIndex;
    }

    public TBLNativeUnit getTBLNativeUnit() {
        return mTBLNativeUnit;
    }

    public String getPublisherName() {
        return mPublisherName;
    }

    /**
     * Passes the position relative to the unit to the provider. For example, with a start of 5,
     * absolute position 7 becomes index 2. It returns null, and reports
     * SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT, when no start is set.
     */
    public TBLHomePageItem getHomePageItem(final int absolutePosition) {

        if (mStartPositionIndex == null) {
            TBLLogger.d(TAG, "Can't retrieve HomePageItem because start position isn't set yet");
            if (mTBLHomePageListener != null) {
                mTBLHomePageListener.onHomePageError(
                        "SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT",
                        mUnitName);
            }
            return null;
        } else {
            TBLLogger.d(TAG, String.format("getHomePageItem unit \"%s\" absolutePosition is %s", mUnitName, absolutePosition));
            TBLHomePageItem tblHomePageItem = mTBLHomePageDataProvider.getHomePageItem(absolutePosition - mStartPositionIndex, this);
            if (tblHomePageItem != null) {
                // Listeners are attached on every lookup, so an item always carries the unit's
                // current listeners.
                tblHomePageItem.setNativeListener(mTBLNativeListener);
                tblHomePageItem.setHomePageListener(mTBLHomePageListener);
            } else {
                TBLLogger.d(TAG, "Unable to set listener, tblHomePageItem is null");
            }
            return tblHomePageItem;
        }
    }

    /**
     * Starts retrieving recommendations for this unit.
     * If already fetching, it can't fetch again.
     */
    public void fetchContent() {
        if (isAlreadyFetching()) return;

        // Existing items are cleared before the state is reset and the download starts, so stale
        // recommendations are not shown.
        clearingTBLHomePageItemsOfThisUnitOnTBLHomePageDataProvider();
        resetUnitToDefault();

        mTBLHomePageDataProvider.downloadDataForUnit(this);
    }

    /**
     * Returns true only when a request is pending and the 40-second window has not passed; every
     * other case records the current time as the last accepted call. For example, if the last call
     * was at 10,000 ms, a call at 45,000 ms is blocked (35,000 ms elapsed) and one at 50,001 ms
     * proceeds (40,001 ms elapsed).
     */
    private boolean isAlreadyFetching() {
        long currentTime = System.currentTimeMillis();
        TBLLogger.d(TAG, String.format("trying fetchContent of unit \"%s\" execute time %s", mUnitName, currentTime));
        if (mFetchingStatus.get() == FETCHING_STATE.PENDING_REQUEST) {
            if (!didPassEnoughTimeFromLastFetchContent(currentTime)) {
                TBLLogger.d(TAG, String.format("fetchContent of unit \"%s\" already in fetching mode", mUnitName));
                return true;
            } else {
                mLastFetchContentTimestamp = currentTime;
                TBLLogger.d(TAG, String.format("fetchContent of unit \"%s\" execute time %s", mUnitName, currentTime));
                return false;
            }
        } else {
            mLastFetchContentTimestamp = currentTime;
            TBLLogger.d(TAG, String.format("fetchContent of unit \"%s\" execute time %s", mUnitName, currentTime));
            return false;
        }
    }

    /**
     * Setting INIT here is what lets the following two-argument fetch pass its state check.
     */
    private void resetUnitToDefault() {
        mNumberOfRetryAttempts.set(0);
        mTBLRequestData = null;
        mFetchingStatus.set(FETCHING_STATE.INIT);
    }

    private void clearingTBLHomePageItemsOfThisUnitOnTBLHomePageDataProvider() {
        ArrayList<TBLHomePageItem> tblHomePageItems = mTBLHomePageDataProvider.getAllHomePageItemsForPageUnit(this);
        // With no items there is nothing to clear, and the cache call is skipped.
        if (tblHomePageItems.isEmpty()) return;
        for (TBLHomePageItem tblHomePageItem : tblHomePageItems) {
            tblHomePageItem.clear();
        }
        mTBLHomePageDataProvider.clearHomePageItemsForUnitFromCache(mUnitName, tblHomePageItems);
    }

    private boolean didPassEnoughTimeFromLastFetchContent(long currentTime) {
        // The comparison is strict, so exactly 40,000 ms still counts as too soon.
        return (currentTime - mLastFetchContentTimestamp) > MAX_INTERVAL_BETWEEN_FETCH_CONTENT_IN_MILLISECONDS;
    }

    public String getUnitName() {
        return mUnitName;
    }

    public String getViewId() {
        return mViewId;
    }

    /**
     * With no native unit the listener is not stored at all, so the previous value stays in place.
     */
    public void setTBLNativeListener(TBLNativeListener tblNativeListener) {
        if (mTBLNativeUnit != null) {
            mTBLNativeListener = tblNativeListener;
            mTBLNativeUnit.setTBLNativeListener(tblNativeListener);
        }
    }

    public void setTBLHomePageListener(TBLHomePageListener tblHomePageListener) {
        mTBLHomePageListener = tblHomePageListener;
    }

    /**
     * Sends one recommendation request when the request count is positive and the state is INIT;
     * otherwise it cancels through the callback.
     */
    public void fetchContent(boolean available, final TBLHomePageRecommendationRequestCallback tblRecommendationRequestCallback) {

        TBLLogger.d(TAG, String.format("Fetching recommendation for unitName \"%s\" with recCount of %s", mUnitName, mReqCount));
        if (mReqCount > 0 && mFetchingStatus.get() == FETCHING_STATE.INIT) {
            // The state becomes PENDING_REQUEST before the request goes out, so overlapping calls
            // take the cancel branch.
            mFetchingStatus.set(FETCHING_STATE.PENDING_REQUEST);

            if (mTBLRequestData == null) {
                mTBLRequestData = new TBLRequestData()
                        .setAvailable(available)
                        .setRecCount(mReqCount)
                        .setViewId(mViewId)
                        .setShouldExecuteFirstBatchOnly();
                if (!TextUtils.isEmpty(mTargetType)) {
                    mTBLRequestData.setTargetType(mTargetType);
                }
                if (!TextUtils.isEmpty(mUnifiedId)) {
                    mTBLRequestData.setUserUnifiedId(mUnifiedId);
                }
            }

            // Without a native unit no callback fires and the state stays PENDING_REQUEST, so a
            // later fetchContent() is held off by the 40-second window.
            if (mTBLNativeUnit != null) {
                mTBLNativeUnit.setRequestData(mTBLRequestData);
                mTBLNativeUnit.fetchRecommendations(new TBLRecommendationRequestCallback() {
                    @Override
                    public void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse) {
                        mFetchingStatus.set(FETCHING_STATE.COMPLETED);
                        tblRecommendationRequestCallback.onRecommendationsFetched(tblRecommendationsResponse);
                    }

                    @Override
                    public void onRecommendationsFailed(Throwable throwable) {
                        // The caller hears about every failure, including those that are then
                        // retried.
                        tblRecommendationRequestCallback.onRecommendationsFailed(throwable);

                        if (mTBLHomePageDataProvider != null
                                && mNumberOfRetryAttempts.getAndAdd(1) < mTBLHomePageDataProvider.getMaxFetchingRetryAttempts()) {
                            // The state returns to INIT so that the recursive call below passes
                            // its state check; it reuses the same request data.
                            mFetchingStatus.set(FETCHING_STATE.INIT);
                            // The counter has already been raised, so the first retry is logged as
                            // attempt #1.
                            TBLLogger.d(TAG, String.format("Retry fetch recommendation, attempt number #%s,for unitName %s", mNumberOfRetryAttempts, mUnitName));
                            TBLHomePageUnit.this.fetchContent(available, tblRecommendationRequestCallback);
                        } else {
                            // Retries are used up. The provider is told, and the home-page
                            // listener gets FAILED_TO_RETRIEVE_RECOMMENDATION.
                            mFetchingStatus.set(FETCHING_STATE.FAILURE);
                            if (mTBLHomePageDataProvider != null) {
                                mTBLHomePageDataProvider.notifyFailedToRetrieveNewData(mUnitName);
                            }

                            if (mTBLHomePageListener != null) {
                                mTBLHomePageListener.onHomePageError(
                                        "FAILED_TO_RETRIEVE_RECOMMENDATION",
                                        mUnitName);
                            }
                        }
                    }
                });
            } else {
                TBLLogger.d(TAG, String.format("Tried to fetchContent but TBLHomePageUnit doesn't " +
                        "have TBLNativeUnit. Unit name = %s", mUnitName));
            }
        } else {
            TBLLogger.d(TAG, String.format("Fetching recommendation for unitName %s canceled because request count is %s or the state %s is not supporting of fetching",
                    mUnitName,
                    mReqCount,
                    getFetchStateAsString(mFetchingStatus.get())));
            // Cancellation reaches the caller only if it supplied a callback.
            if (tblRecommendationRequestCallback != null) {
                tblRecommendationRequestCallback.onRequestCanceled();
            }
        }
    }

    public void setTargetType(String targetType) {
        mTargetType = targetType;
    }

    public void setUnifiedId(String unifiedId) {
        mUnifiedId = unifiedId;
    }

    /**
     * Releases everything this unit holds. The items are cleared through the provider before the
     * provider reference is dropped, so the order of these steps matters.
     */
    void clear() {
        if (mTBLNativeUnit != null) {
            mTBLNativeUnit.clear();
            mTBLNativeUnit = null;
        }
        mTBLHomePageListener = null;

        ArrayList<TBLHomePageItem> tblHomePageItems = mTBLHomePageDataProvider.getAllHomePageItemsForPageUnit(this);
        for (TBLHomePageItem tblHomePageItem : tblHomePageItems) {
            tblHomePageItem.clear();
        }
        mTBLHomePageDataProvider.clearHomePageItemsForUnitFromCache(mUnitName, tblHomePageItems);
        mTBLHomePageDataProvider = null;
        mTBLNativeListener = null;
    }

    /**
     * The config decides first. After that, INIT and PENDING_REQUEST return true so the slot is
     * reserved before data arrives, COMPLETED returns true only if the item exists and has its
     * recommendation set, and FAILURE returns false.
     */
    public boolean shouldPositionBeSwapped(TBLHomePageConfig tblHomePageConfig, int absolutePosition) {

        // The relative index is computed the same way as in getHomePageItem, so both look up the
        // same item.
        int positionInRecommendationList = absolutePosition - mStartPositionIndex;

        if (!tblHomePageConfig.shouldWeSwapPosition(mUnitName, positionInRecommendationList)) {
            return false;
        }

        switch (mFetchingStatus.get()) {
            case FETCHING_STATE.INIT:
            case FETCHING_STATE.PENDING_REQUEST:
                return true;
            case FETCHING_STATE.COMPLETED:
                TBLHomePageItem tblHomePageItem = mTBLHomePageDataProvider.getHomePageItem(positionInRecommendationList, this);
                return tblHomePageItem != null && tblHomePageItem.isRecommendationSet();
        }
        return false;
    }

    /**
     * Used only for log output; a value outside the four states prints "UNKNOWN".
     */
    private String getFetchStateAsString(@FETCHING_STATE int fetchingStatus){
        switch (fetchingStatus){
            case FETCHING_STATE.INIT: return "INIT";
            case FETCHING_STATE.PENDING_REQUEST: return "PENDING_REQUEST";
            case FETCHING_STATE.COMPLETED: return "COMPLETED";
            case FETCHING_STATE.FAILURE: return "FAILURE";
            default: return "UNKNOWN";
        }
    }
}
