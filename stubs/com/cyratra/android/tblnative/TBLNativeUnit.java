// Stand-in for the recommendation service behind a native unit (an ad service, not rebuilt). It
// answers a request on the main thread, as the service's answer would arrive, with as many
// recommendations as the request asks for, each made from the placement and the request's view id,
// target type and user id. failNext(n) makes the next n requests fail.
package com.cyratra.android.tblnative;

import android.os.Handler;
import android.os.Looper;

import com.cyratra.android.listeners.TBLNativeListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TBLNativeUnit {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementName;
    private TBLNativeListener mTBLNativeListener;
    private TBLRequestData mTBLRequestData;
    private int mFailuresToCome;

    public TBLNativeUnit(String placementName) {
        mPlacementName = placementName;
    }

    public void setTBLNativeListener(TBLNativeListener tblNativeListener) {
        mTBLNativeListener = tblNativeListener;
    }

    public void setRequestData(TBLRequestData tblRequestData) {
        mTBLRequestData = tblRequestData;
    }

    public void failNext(int requests) {
        mFailuresToCome = requests;
    }

    public void fetchRecommendations(final TBLRecommendationRequestCallback callback) {
        final TBLRequestData request = mTBLRequestData;
        if (request == null) {
            mHandler.post(() -> callback.onRecommendationsFailed(new IllegalStateException("no request data")));
            return;
        }
        if (mFailuresToCome > 0) {
            mFailuresToCome--;
            mHandler.post(() -> callback.onRecommendationsFailed(new IOException("recommendation service unavailable")));
            return;
        }
        List<String> recommendations = new ArrayList<>();
        String target = request.getTargetType() == null ? "mix" : request.getTargetType();
        String user = request.getUserUnifiedId() == null ? "" : "?user=" + request.getUserUnifiedId();
        for (int i = 1; i <= request.getRecCount(); i++) {
            recommendations.add(mPlacementName + "/" + request.getViewId() + "/" + target + "/" + i + user);
        }
        mHandler.post(() -> callback.onRecommendationsFetched(new TBLRecommendationsResponse(recommendations)));
    }

    /** Drops the request and every answer not yet delivered. */
    public void clear() {
        mHandler.removeCallbacksAndMessages(null);
        mTBLRequestData = null;
        mTBLNativeListener = null;
    }
}
