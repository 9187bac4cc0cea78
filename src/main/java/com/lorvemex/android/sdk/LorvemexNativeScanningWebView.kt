/*
 * A plain WebView subclass whose type marks the web views the SDK creates itself to scan native
 * ads.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.webkit.WebView

internal class LorvemexNativeScanningWebView(context: Context): WebView(context) {
    companion object {
        val canonicalName: String? = LorvemexNativeScanningWebView::class.java.canonicalName
    }
}
