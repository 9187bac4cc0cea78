package com.cyratra.android.homepage;

import java.util.List;
import java.util.Map;

/**
 * Which positions of each unit's recommendation list may replace the home page's own items.
 */
public class TBLHomePageConfig {
    private final Map<String, List<Integer>> mSwapPositionsPerUnit;

    public TBLHomePageConfig(Map<String, List<Integer>> swapPositionsPerUnit) {
        mSwapPositionsPerUnit = swapPositionsPerUnit;
    }

    public boolean shouldWeSwapPosition(String unitName, int positionInRecommendationList) {
        List<Integer> positions = mSwapPositionsPerUnit.get(unitName);
        return positions != null && positions.contains(positionInRecommendationList);
    }
}
