/*
 * Runs the reporter with the stored report data and the given placement id, turning any throwable
 * into an unexpected error. The success or failure is then posted through MainThreadPoster to the
 * callback.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.Unit

internal class DetectionEventHandler(
    lorvemex: Lorvemex,
    private val callback: Function1<Result<DetectionObserving.Event, Error>, Unit>,
    private val reporter: InAppDetectionReporter,
    private val reportData: DetectionObserving.WebViewReports.ReportData?
) : Function1<String, Unit> {
    override fun invoke(placementId: String) {
        val result: Result<DetectionObserving.Event, Error> = try {
            Result.Success(reporter(reportData, placementId))
        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            // A failure while logging is swallowed so that the failure result is still posted.
            try { Log.e("LorvemexSDK", "Unexpected error $unexpected") } catch (e: Throwable) {}
            Result.Failure(unexpected)
        }
        MainThreadPoster.post(ResultCallbackTask(callback, result))
    }
}
