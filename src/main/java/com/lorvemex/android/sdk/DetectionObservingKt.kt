/*
 * Shorter name for the callback type that the Mode variants hold.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

typealias DetectionObservingCallback = Callback<Pair<WebView, DetectionObserving.Event>>
