package com.cyratra.android.homepage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyratra.android.listeners.TBLHomePageListener;
import com.cyratra.android.listeners.TBLNativeListener;
import com.cyratra.android.tblnative.TBLNativeUnit;
import com.cyratra.android.tblnative.TBLRecommendationsResponse;
import com.cyratra.android.tblnative.TBLRequestData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TBLHomePageUnitTest {
    /**
     * Listener errors and callback outcomes in the order they came.
     */
    private final List<String> heard = new ArrayList<>();
    private final TBLHomePageListener listener = (error, unitName) -> heard.add(error + " " + unitName);
    private TBLHomePageDataProvider provider;
    private TBLNativeUnit nativeUnit;
    private TBLHomePageUnit unit;
    private TBLRequestData sent;

    @Before
    public void setUp() {
        // 2 is the retry limit.
        provider = new TBLHomePageDataProvider(2);
        // Records the request data the unit sends, so tests can check it.
        nativeUnit = new TBLNativeUnit("home") {
            @Override
            public void setRequestData(TBLRequestData tblRequestData) {
                sent = tblRequestData;
                super.setRequestData(tblRequestData);
            }
        };
        unit = new TBLHomePageUnit(provider, "pub", "news", 3, "v1");
        unit.setTBLNativeUnit(nativeUnit);
        unit.setTBLHomePageListener(listener);
        unit.setStartPositionIndex(10);
    }

    private static void answer() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.contains(text));
    }

    private final TBLHomePageRecommendationRequestCallback callback = new TBLHomePageRecommendationRequestCallback() {
        public void onRecommendationsFetched(TBLRecommendationsResponse response) { heard.add("fetched"); }
        public void onRecommendationsFailed(Throwable throwable) { heard.add("failed"); }
        public void onRequestCanceled() { heard.add("canceled"); }
    };

    @Test
    public void fetchContentGoesPendingThenSetsTheItems() {
        unit.fetchContent();
        // A second fetch while one is pending is canceled, and its callback hears so at once.
        unit.fetchContent(false, callback);
        assertEquals(Collections.singletonList("canceled"), heard);
        assertFalse(sent.isAvailable());
        assertTrue(provider.getAllHomePageItemsForPageUnit(unit).isEmpty());
        answer();
        List<TBLHomePageItem> items = provider.getAllHomePageItemsForPageUnit(unit);
        assertEquals(3, items.size());
        // Position 10 is the first item, so its recommendation ends in 1.
        assertEquals("home/v1/mix/1", items.get(0).getRecommendation());
    }

    @Test
    public void failedFetchIsRetriedToTheLimitThenTheUnitFails() {
        TBLHomePageConfig config = new TBLHomePageConfig(Collections.singletonMap("news", Arrays.asList(0)));
        nativeUnit.failNext(3);
        unit.fetchContent();
        unit.fetchContent();
        // The second call while fetching is only logged.
        assertTrue(logged("TBLHomePageUnit", "\"news\" already in fetching mode"));
        answer();
        // The listener hears the failure once, after the retries, not once per try.
        assertEquals(Collections.singletonList("FAILED_TO_RETRIEVE_RECOMMENDATION news"), heard);
        assertTrue(logged("TBLHomePageDataProvider", "\"news\" failed to retrieve new data"));
        // A failed unit keeps position 10 though offset 0 is listed.
        assertFalse(unit.shouldPositionBeSwapped(config, 10));
        // one try and two retries spent the three failures: the next fetch succeeds
        unit.fetchContent();
        answer();
        assertEquals(3, provider.getAllHomePageItemsForPageUnit(unit).size());
    }

    @Test
    public void homePageItemIsTakenFromTheStartPositionWithTheListeners() {
        // Without a start position, getHomePageItem gives null and the listener hears why.
        unit.setStartPositionIndex(null);
        assertNull(unit.getHomePageItem(12));
        assertEquals(Collections.singletonList("SWAP_FAILED_DUE_TO_MISSING_START_POSITION_ON_UNIT news"), heard);
        TBLNativeListener nativeListener = new TBLNativeListener() { };
        unit.setTBLNativeListener(nativeListener);
        unit.setStartPositionIndex(10);
        unit.fetchContent();
        answer();
        TBLHomePageItem item = unit.getHomePageItem(12);
        // Position 12 from start 10 is the third item: 12 - 10 + 1 = 3.
        assertEquals("home/v1/mix/3", item.getRecommendation());
        // The item carries both listeners set on the unit.
        assertSame(nativeListener, item.getNativeListener());
        assertSame(listener, item.getHomePageListener());
    }

    @Test
    public void swapFollowsTheStateAndClearEmptiesTheUnit() {
        TBLHomePageConfig config = new TBLHomePageConfig(Collections.singletonMap("news", Arrays.asList(0, 5)));
        // Before any fetch, listed offsets swap: 10 is offset 0, while 11 is offset 1, which is
        // not listed.
        assertTrue(unit.shouldPositionBeSwapped(config, 10));
        assertFalse(unit.shouldPositionBeSwapped(config, 11));
        unit.fetchContent();
        // Pending: offset 5 swaps too.
        assertTrue(unit.shouldPositionBeSwapped(config, 15));
        answer();
        assertTrue(unit.shouldPositionBeSwapped(config, 10));
        // Completed: 15 keeps though offset 5 is listed; the three items are 10 to 12.
        assertFalse(unit.shouldPositionBeSwapped(config, 15));
        TBLHomePageItem item = unit.getHomePageItem(10);
        // clear() also detaches the native unit, and the item taken before it loses its
        // recommendation.
        unit.clear();
        assertTrue(provider.getAllHomePageItemsForPageUnit(unit).isEmpty());
        assertFalse(item.isRecommendationSet());
        assertNull(unit.getTBLNativeUnit());
    }
}
