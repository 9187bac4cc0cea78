package com.cyratra.android.homepage;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.tblnative.TBLNativeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

/** The home-page unit's jobs, run by `mvn -q test -Dtest=HomePageExample`. */
@RunWith(RobolectricTestRunner.class)
public class HomePageExample {
    /**
     * Errors print among the steps' output, with the unit they came from.
     */
    private final TBLHomePageListener listener = (error, unitName) ->
            System.out.println("  home-page error " + error + " (unit " + unitName + ")");

    /**
     * Fetch results arrive only when the main looper runs its posted work.
     */
    private static void answer() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void printLog(String tag, String text) {
        // Only log lines holding the text print, keeping each step's output short.
        ShadowLog.getLogsForTag(tag).stream().filter(log -> log.msg.contains(text))
                .forEach(log -> System.out.println("  log " + tag + ": " + log.msg));
    }

    private static void printItems(TBLHomePageDataProvider provider, TBLHomePageUnit unit) {
        List<TBLHomePageItem> items = provider.getAllHomePageItemsForPageUnit(unit);
        System.out.println("  items of \"" + unit.getUnitName() + "\": " + items.size());
        for (int i = 0; i < items.size(); i++) {
            // Items are read back at absolute positions: start 10 with 3 items gives 10, 11 and
            // 12.
            TBLHomePageItem item = unit.getHomePageItem(unit.getStartPositionIndex() + i);
            System.out.println("    position " + (unit.getStartPositionIndex() + i) + ": " + item.getRecommendation());
        }
    }

    private static TBLHomePageUnit unit(TBLHomePageDataProvider provider, String name, int count, String viewId) {
        TBLHomePageUnit unit = new TBLHomePageUnit(provider, "publisher", name, count, viewId);
        unit.setTBLNativeUnit(new TBLNativeUnit("home"));
        return unit;
    }

    @Test
    public void run() {
        // 2 is the retry limit.
        TBLHomePageDataProvider provider = new TBLHomePageDataProvider(2);
        Map<String, List<Integer>> swaps = new HashMap<>();
        // Offsets from each unit's start position: news at 10 lists 10, 11 and 15.
        swaps.put("news", Arrays.asList(0, 1, 5));
        swaps.put("sports", Arrays.asList(0));
        swaps.put("failing", Arrays.asList(0));
        TBLHomePageConfig config = new TBLHomePageConfig(swaps);
        System.out.println("provider with a retry limit of 2; config swaps news [0, 1, 5], sports [0], failing [0]");

        System.out.println("1. unit \"news\": 3 recommendations, view v1, start position 10; fetchContent()");
        TBLHomePageUnit news = unit(provider, "news", 3, "v1");
        news.setTBLHomePageListener(listener);
        news.setStartPositionIndex(10);
        news.fetchContent();
        // Pending: no items yet, but listed positions already swap.
        System.out.println("  pending: items " + provider.getAllHomePageItemsForPageUnit(news).size()
                + ", swap 10 " + news.shouldPositionBeSwapped(config, 10) + ", swap 15 " + news.shouldPositionBeSwapped(config, 15));
        answer();
        printItems(provider, news);

        System.out.println("2. unit \"sports\" (target video, user u42), the service fails 3 times; fetchContent() twice");
        TBLHomePageUnit sports = unit(provider, "sports", 2, "v2");
        sports.setTBLHomePageListener(listener);
        sports.setStartPositionIndex(20);
        sports.setTargetType("video");
        sports.setUnifiedId("u42");
        // With a limit of 2, one try and two retries spend all three failures, so the unit fails;
        // the second fetchContent() while fetching is only logged.
        sports.getTBLNativeUnit().failNext(3);
        sports.fetchContent();
        sports.fetchContent();
        printLog("TBLHomePageUnit", "already in fetching mode");
        answer();
        printLog("TBLHomePageDataProvider", "sports");
        System.out.println("  fetchContent() again");
        // The failures are spent, so this fetch succeeds.
        sports.fetchContent();
        answer();
        printItems(provider, sports);

        System.out.println("3. getHomePageItem(12) of \"news\", then of a unit without a start position");
        TBLHomePageItem item = news.getHomePageItem(12);
        System.out.println("  " + item.getRecommendation() + ", home-page listener attached " + (item.getHomePageListener() == listener));
        TBLHomePageUnit weather = unit(provider, "weather", 2, "v3");
        weather.setTBLHomePageListener(listener);
        // weather has no start position: null, and the listener hears
        // SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT.
        System.out.println("  item " + weather.getHomePageItem(12));

        System.out.println("4. swap decisions of \"news\" (completed), then clear()");
        // Once completed, 15 keeps though the config lists it, as TBLHomePageUnitTest also checks.
        for (int position = 10; position <= 15; position++) {
            System.out.println("  position " + position + ": " + (news.shouldPositionBeSwapped(config, position) ? "swap" : "keep"));
        }
        TBLHomePageUnit failing = unit(provider, "failing", 1, "v4");
        failing.setStartPositionIndex(30);
        failing.getTBLNativeUnit().failNext(3);
        failing.fetchContent();
        answer();
        // A failed unit keeps even a listed position.
        System.out.println("  unit \"failing\" (failed) position 30: " + (failing.shouldPositionBeSwapped(config, 30) ? "swap" : "keep"));
        // clear() empties the provider's items for news and unsets the recommendation of item 12,
        // taken in step 3.
        news.clear();
        System.out.println("  after clear(): items of \"news\" " + provider.getAllHomePageItemsForPageUnit(news).size()
                + ", item 12 recommendation set " + item.isRecommendationSet());
    }
}
