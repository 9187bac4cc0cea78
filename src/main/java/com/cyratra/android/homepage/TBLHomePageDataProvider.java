package com.cyratra.android.homepage;

import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.utils.TBLLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Downloads the recommendations of the home page's units and keeps them as items, per unit name.
 */
public class TBLHomePageDataProvider {

    private static final String TAG = "TBLHomePageDataProvider";

    private final HashMap<String, ArrayList<TBLHomePageItem>> mHomePageItemsPerUnit = new HashMap<>();
    private final int mMaxFetchingRetryAttempts;

    public TBLHomePageDataProvider(int maxFetchingRetryAttempts) {
        mMaxFetchingRetryAttempts = maxFetchingRetryAttempts;
    }

    public int getMaxFetchingRetryAttempts() {
        return mMaxFetchingRetryAttempts;
    }

    public void downloadDataForUnit(final TBLHomePageUnit tblHomePageUnit) {
        final String unitName = tblHomePageUnit.getUnitName();
        tblHomePageUnit.fetchContent(false, new TBLHomePageRecommendationRequestCallback() {
            @Override
            public void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse) {
                ArrayList<TBLHomePageItem> tblHomePageItems = new ArrayList<>();
                for (String recommendation : tblRecommendationsResponse.getRecommendations()) {
                    tblHomePageItems.add(new TBLHomePageItem(recommendation));
                }
                mHomePageItemsPerUnit.put(unitName, tblHomePageItems);
                TBLLogger.d(TAG, String.format("unit \"%s\" got %s items", unitName, tblHomePageItems.size()));
            }

            @Override
            public void onRecommendationsFailed(Throwable throwable) {
                TBLLogger.d(TAG, String.format("unit \"%s\" fetch failed: %s", unitName, throwable.getMessage()));
            }

            @Override
            public void onRequestCanceled() {
                TBLLogger.d(TAG, String.format("unit \"%s\" fetch canceled", unitName));
            }
        });
    }

    public TBLHomePageItem getHomePageItem(int positionInRecommendationList, TBLHomePageUnit tblHomePageUnit) {
        ArrayList<TBLHomePageItem> tblHomePageItems = mHomePageItemsPerUnit.get(tblHomePageUnit.getUnitName());
        if (tblHomePageItems == null || positionInRecommendationList < 0
                || positionInRecommendationList >= tblHomePageItems.size()) {
            return null;
        }
        return tblHomePageItems.get(positionInRecommendationList);
    }

    public ArrayList<TBLHomePageItem> getAllHomePageItemsForPageUnit(TBLHomePageUnit tblHomePageUnit) {
        ArrayList<TBLHomePageItem> tblHomePageItems = mHomePageItemsPerUnit.get(tblHomePageUnit.getUnitName());
        return tblHomePageItems == null ? new ArrayList<>() : new ArrayList<>(tblHomePageItems);
    }

    public void clearHomePageItemsForUnitFromCache(String unitName, ArrayList<TBLHomePageItem> tblHomePageItems) {
        ArrayList<TBLHomePageItem> cached = mHomePageItemsPerUnit.get(unitName);
        if (cached == null) return;
        cached.removeAll(tblHomePageItems);
        if (cached.isEmpty()) {
            mHomePageItemsPerUnit.remove(unitName);
        }
    }

    /**
     * The unit gave up after its retries; its positions keep the home page's own items.
     */
    public void notifyFailedToRetrieveNewData(String unitName) {
        TBLLogger.d(TAG, String.format("unit \"%s\" failed to retrieve new data", unitName));
    }
}
