// Stand-in for the recommendation service's answer (an ad service, not rebuilt): the
// recommendations that it gives for one request.
package com.cyratra.android.tblnative;

import java.util.List;

public class TBLRecommendationsResponse {
    private final List<String> mRecommendations;

    public TBLRecommendationsResponse(List<String> recommendations) {
        mRecommendations = recommendations;
    }

    public List<String> getRecommendations() {
        return mRecommendations;
    }
}
