package com.lorvemex.android.sdk

import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock

/** Slot matching: ties the app's ad slot views and placement ids to the WebViews that show their ads. */
class SlotMatching {
    /** What an app marks (mark, reportAd(forMarkedItem)). */
    sealed class Marked {
        class SlotView(val slotView: android.view.View) : Marked()
    }

    class Holder {
        /** Ordinal 0: disabled, 1: automatic. */
        enum class Mode { Disabled, Automatic }
    }

    /** The matcher's maps, all held weakly; callers take lock around them. */
    class SlotMatcher {
        val lock = ReentrantLock()
        /**
         * This map holds its WebView keys strongly, so entries stay until they are removed.
         */
        val listeners = mutableMapOf<WebView, MutableList<(String) -> Unit>>()
        /**
         * Kept in both directions with slotViewByWebView, so either side finds the other.
         */
        val webViewBySlotView = WeakViewValueMap<android.view.View, WebView>()
        val slotViewByWebView = WeakViewValueMap<WebView, android.view.View>()
        /**
         * Paired with viewByPlacementId for lookups from either side. Both should be changed
         * together under lock.
         */
        val placementIdByView = WeakViewMap<android.view.View, String>()
        internal val viewByPlacementId = WeakValueMap<String, android.view.View>()

        /** What a lookup starts from: a slot with its placement id, a slot view, or a placement id. */
        sealed class Target {
            class Slot(val view: android.view.View, val placementId: String) : Target()
            class View(val view: android.view.View) : Target()
            class PlacementId(val placementId: String) : Target()
        }
    }
}
