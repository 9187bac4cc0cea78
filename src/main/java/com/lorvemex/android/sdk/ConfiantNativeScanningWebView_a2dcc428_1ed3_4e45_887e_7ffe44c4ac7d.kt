package com.lorvemex.android.sdk

import android.content.Context
import android.webkit.WebView

/**
 * The name suffix makes this subclass distinct from any other WebView class in the app.
 */
internal class ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context: Context): WebView(context) {
    companion object {
        /**
         * Null only if the class has no canonical name, which does not happen for a named
         * top-level class.
         */
        val canonicalName: String? = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d::class.java.canonicalName
    }
}
