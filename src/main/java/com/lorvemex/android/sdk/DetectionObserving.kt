/*
 * Declares the data types for reporting blocking detections: a Mode that decides whether and how a
 * callback receives WebView and Event pairs, the public Report, Event and ImpressionData values,
 * and the internal WebViewReports types. Converter turns a WebViewReport into ReportData, keeping
 * its blocking fields and pairing the provider with an ad type the caller supplies. adTypes lists
 * the ad type strings known on the internal side.
 */
package com.lorvemex.android.sdk

import android.webkit.WebView

class DetectionObserving {
    /**
     * Disabled carries no callback, and the other two modes each hold one; the shown code gives
     * them no other difference.
     */
    sealed class Mode {
        object Disabled : Mode()

        class WithSlotMatching(val callback: Callback<Pair<WebView, Event>>): Mode()
        class WithoutSlotMatching(val callback: Callback<Pair<WebView, Event>>): Mode()

        companion object
    }

    class Report(
            val blockingType: Int,
            val blockingId: String?,
            val isBlocked: Boolean,
            val impressionData: ImpressionData?) {

        companion object
    }

    class Event(
            val placementId: String?,
            val detectionReport: Report?) {
        companion object {
            /**
             * An event with neither a placement nor a report, shared as a single instance.
             */
            val empty = Event(null, null)
        }
    }

    internal class WebViewReports {
        internal class ReportData(
                val blockingType: Int,
                val blockingId: String?,
                val blocked: Boolean,
                val impressionData: ImpressionPayload?) {

            internal object Converter {
                /**
                 * The source report's instanceId is dropped, and adType may be null and is passed
                 * through unchanged.
                 */
                fun fromWebViewReport(webViewReport: WebViewReport, adType: String?) =
                        ReportData(
                                blockingType = webViewReport.blockingType,
                                blockingId = webViewReport.blockingId,
                                blocked = webViewReport.blocked,
                                impressionData = ImpressionPayload(
                                        provider = webViewReport.impressionData.provider,
                                        adType = adType))
            }
        }

        internal class WebViewReport(
                val blockingType: Int,
                val blockingId: String,
                val blocked: Boolean,
                val impressionData: WebViewImpressionData,
                val instanceId: UInt) {

            companion object
        }

        internal class WebViewImpressionData(val provider: String) {
            companion object
        }

        internal class ImpressionPayload(val provider: String, val adType: String?)

        companion object {
            val adTypes = setOf(
                    "interstitial",
                    "interstitial_mb",
                    "rewarded_ad",
                    "rewarded_interstitial",
                    "reward_mb"
            )
        }
    }

    class ImpressionData(
            val provider: String?,
            val adType: String?) {

        companion object
    }
}
