/*
 * The caller chooses the thread by where it runs this Runnable. Any throwable from loading is
 * logged and reported as an Unexpected failure, so resultCallback is called once either way.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

/**
 * Loads html into webView and reports the same slices and WebView back, or the thrown error.
 */
internal class WebViewLoadDataTask(
    lorvemex: Lorvemex,
    val slices: ScriptSlices,
    val webView: WebView,
    val resultCallback: (Result<Pair<ScriptSlices, WebView>, Error>) -> Unit,
    val baseUrl: String, val html: String,
) : Runnable {


    override fun run() {
        val result: Result<Pair<ScriptSlices, WebView>, Error> = try {
            // Loading is asynchronous, so success means only that this call returned, not that the
            // page finished.
            webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
            Result.Success(Pair(slices, webView))
        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            // A failure while logging is swallowed so the error is still reported.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        resultCallback.invoke(result)
    }
}
