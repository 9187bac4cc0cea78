/*
 * Starts one ad report for a WebView and makes sure its WebViewRemovalHandler hears an outcome.
 * run first posts a TimeoutRunnable, then calls generateAdReport with a ReportResultMapper for
 * results delivered later, and also maps any result returned directly. Every path converts to
 * Result<Boolean, Error>, where true means timed out. The handler reports only the first arrival
 * that removes the WebView from reportingWebViews, so later arrivals are dropped.
 */
package com.lorvemex.android.sdk

import android.os.SystemClock
import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.AdReporting.AdReportInternal

internal class WebViewScanRunnable(
    val lorvemex: Lorvemex,
    val onTimeoutCallback: WebViewRemovalHandler,
    val scanRequest: AdReportInternal,
    val webView: WebView,
    val slices: ScriptSlices,
) : Runnable {


    override fun run() {
        val sdk: Lorvemex = this.lorvemex
        val removalHandler: WebViewRemovalHandler = this.onTimeoutCallback
        var result: Result<Boolean, Error>? = null


        try {
            // The deadline is the current uptime plus toMillis(6.0) plus toMillis(1.0). Using the
            // handler as the token lets WebViewRemovalHandler cancel this post through
            // removeCallbacksAndMessages.
            Lorvemex.getHandler(sdk).postAtTime(
                TimeoutRunnable(removalHandler), removalHandler, SystemClock.uptimeMillis() + toMillis(6.0).toLong() + toMillis(1.0).toLong()
            )
            result = null


        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            result = Result.Failure(unexpected)

        }
        // If posting failed, the handler gets that failure at once. The report below still runs,
        // but its outcome is dropped because the WebView has already been removed.
        if (result != null) {


            removalHandler.invoke(result)


        }


        val request: AdReportInternal = this.scanRequest
        val view: WebView = this.webView
        var reportResult: Result<Unit, Error>? = null


        try {
            // A non-null return is handled below. Results delivered through ReportResultMapper
            // reach the same handler, which keeps the first of them.
            reportResult = AdReporting.AdReportEvaluator.generateAdReport(request, view, slices, ReportResultMapper(removalHandler))


        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            reportResult = Result.Failure(unexpected)

        }
        if (reportResult != null) {
            when (reportResult) {
                is Result.Success -> {
                    // Success maps to false, meaning the report did not time out, the same way
                    // ReportResultMapper maps it.
                    removalHandler.invoke(Result.Success(false))


                }
                is Result.Failure -> {
                    removalHandler.invoke(Result.Failure(reportResult.error))
                }
            }


        }


    }

    class TimeoutRunnable(private val removalHandler: WebViewRemovalHandler) : Runnable {
        override fun run() {

            // Passing true marks a timeout; the handler reports ReportAdTimedOut only if the
            // WebView was still registered.
            removalHandler.onTimeoutResult(Result.Success(true))


        }
    }

    /**
     * Adapts the report's Unit result to the handler's Boolean form: a success becomes false, and
     * a failure keeps its error.
     */
    class ReportResultMapper(private val removalHandler: WebViewRemovalHandler) : (Result<Unit, Error>) -> Unit {
        override fun invoke(reportResult: Result<Unit, Error>) {
            val result: Result<Boolean, Error> = when (reportResult) {
                is Result.Success -> {
                    Result.Success(false)
                }
                is Result.Failure -> {
                    Result.Failure(reportResult.error)
                }
            }
            removalHandler.onTimeoutResult(result)
        }
    }
}
