/*
 * Turns the outcome of an update into the result passed to the callback. On success it publishes
 * the given Lorvemex as the shared instance under the static lock. When error reporting is
 * enabled, it also builds a report and sends it as a Werror. On failure it passes the update's
 * error along. Any throwable raised along the way, including a failed report build, becomes an
 * Unexpected error, and the callback runs once after the try block either way.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

internal class UpdateResultHandler(
    private val state: com.lorvemex.android.sdk.AdConfig,
    private val callback: (com.lorvemex.android.sdk.Result<Pair<com.lorvemex.android.sdk.Lorvemex, com.lorvemex.android.sdk.AdConfig>, Pair<com.lorvemex.android.sdk.Error, com.lorvemex.android.sdk.AdConfig>>) -> Unit,
    private val environment: com.lorvemex.android.sdk.Environment,
    private val lorvemex: com.lorvemex.android.sdk.Lorvemex,
) : (com.lorvemex.android.sdk.Result<Unit, com.lorvemex.android.sdk.Error>) -> Unit {
    override fun invoke(updateResult: com.lorvemex.android.sdk.Result<Unit, com.lorvemex.android.sdk.Error>) {
        handleUpdateResult(updateResult)
    }

    fun handleUpdateResult(
        updateResult: com.lorvemex.android.sdk.Result<Unit, com.lorvemex.android.sdk.Error>
    ) {
        val state = this.state
        val environment = this.environment
        val lorvemex = this.lorvemex
        // Every path through this expression, the catch included, pairs its outcome with the state
        // this handler was built with.
        val result: Result<Pair<Lorvemex, AdConfig>, Pair<Error, AdConfig>> =
            try {
                when (updateResult) {
                    is com.lorvemex.android.sdk.Result.Success -> {
                        // The instance stays set even if the reporting below throws; in that case
                        // the callback still receives a Failure.
                        com.lorvemex.android.sdk.Lorvemex.staticLock.withLock {
                            com.lorvemex.android.sdk.Lorvemex.instance = lorvemex
                        }
                        // Reporting happens only after a successful update and only when the state
                        // enables it, and prewarm is called before the report is built.
                        if (state.isErrorReportingEnabled) {
                            com.lorvemex.android.sdk.AdConfig.Factory.prewarm()
                            // fold returns the report on success and throws the failure value,
                            // which sends it to the catch below.
                            val report = com.lorvemex.android.sdk.Report.ReportFactory().initReport(
                                environment,
                                com.lorvemex.android.sdk.Lorvemex.inAppEnableRandom,
                                com.lorvemex.android.sdk.Lorvemex.inAppInitSamplingRandom,
                                com.lorvemex.android.sdk.Lorvemex.inAppDetectionObservingRandom,
                                com.lorvemex.android.sdk.Lorvemex.configRandom,
                                state
                            ).fold({ it }, { throw it })
                            val werror = com.lorvemex.android.sdk.Werror.Factory.fromReport(report, state.appInfo, com.lorvemex.android.sdk.Lorvemex.instanceId)
                            com.lorvemex.android.sdk.Lorvemex.reportWerror(werror, state)
                        }
                        com.lorvemex.android.sdk.Result.Success(lorvemex to state)
                    }
                    is com.lorvemex.android.sdk.Result.Failure -> {
                        val error = updateResult.error as com.lorvemex.android.sdk.Error
                        com.lorvemex.android.sdk.Result.Failure(error to state)
                    }
                }
            } catch (e: Throwable) {
                val unexpected = com.lorvemex.android.sdk.Error.Unexpected.create(e)
                // Logging is guarded so that a throw from Log.e, as happens on a plain JVM where
                // android.util.Log is not available, cannot keep the callback from running.
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                com.lorvemex.android.sdk.Result.Failure(unexpected to state)
            }
        // The callback is outside the try, so an exception thrown by the callback itself
        // propagates to whoever called invoke.
        callback(result)
    }
}
