package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * Reports one outcome per WebView: the first caller to remove it from the registered set wins.
 */
internal class WebViewRemovalHandler(
    val lorvemex: Lorvemex,
    val resultCallback: (Result<Unit, Error>) -> Unit,
    val lock: ReentrantLock,
    val webView: WebView,
) : (Result<Boolean, Error>) -> Unit {


    override fun invoke(result: Result<Boolean, Error>) {
        onTimeoutResult(result)
    }


    // A result is only reported by whichever of timeout or report removes the WebView first.
    fun onTimeoutResult(result: Result<Boolean, Error>) {
        var outcome: Result<Unit, Error>? = null


        try {
            // The report's timeout (posted with this handler as its token) ends with its first outcome.
            Lorvemex.getHandler(lorvemex).removeCallbacksAndMessages(this)
            val found = this.lock.withLock {
                // Removal under the shared lock makes found true for only one caller per
                // registration.
                this.lorvemex.reportingWebViews.remove(this.webView)
            }
            when (result) {
                is Result.Success -> {
                    // A finished report (false) is success, unless the timeout already removed the
                    // WebView.
                    if (!result.value && found) {
                        outcome = Result.Success(Unit)
                    } else if (found) {
                        outcome = Result.Failure(Error.ReportAdTimedOut)
                    }
                }
                is Result.Failure -> {
                    // Errors are dropped when another path already removed the WebView.
                    if (found) {
                        outcome = Result.Failure(result.error)
                    }
                }
            }

        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            outcome = Result.Failure(unexpected)
        }
        // Null means another path already reported, so nothing is sent.
        if (outcome != null) {
            this.resultCallback.invoke(outcome)
        }
    }
}
