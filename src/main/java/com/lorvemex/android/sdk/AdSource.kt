/*
 * Sealed hierarchy of four alternative ad sources: a WebView, a NativeAd, a placement id string,
 * or a SlotMatching.Marked value.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

sealed class AdSource {
    class WebViewSource(val webView: WebView) : AdSource()
    class NativeAdSource(val nativeAd: NativeAd) : AdSource()
    class PlacementSource(val placementId: String) : AdSource()
    class MarkedSource(val marked: SlotMatching.Marked) : AdSource()
}
