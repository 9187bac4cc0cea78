package com.cyratra.android.tblnative;

public interface TBLRecommendationRequestCallback {
    void onRecommendationsFetched(TBLRecommendationsResponse tblRecommendationsResponse);

    void onRecommendationsFailed(Throwable throwable);
}
