/*
 * Runnable that evaluates a script in a WebView and hands the outcome, decoded by
 * ScriptResultCallback, to the callback.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

internal class EvaluateJavascriptTask(
    private val webView: WebView,
    private val script: String,
    private val callback: (Result<Unit, Error>) -> Unit,
) : Runnable {
    override fun run() {
        webView.evaluateJavascript(script, ScriptResultCallback(callback))
    }
}
