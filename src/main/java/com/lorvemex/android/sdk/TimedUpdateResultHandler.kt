/*
 * Turns the result of a config update into an error report: success does nothing, while a failure
 * is wrapped as a timed-update error and reported with the current base config. The class is the
 * callback form handed to update.
 */
package com.lorvemex.android.sdk

import kotlin.concurrent.withLock

internal class TimedUpdateResultHandler(private val lorvemex: Lorvemex) : (Result<Unit, Error>)->Unit {
    override fun invoke(result: Result<Unit, Error>) {
        lorvemex.handleTimedUpdateResult(result)
    }
}

private fun Lorvemex.handleTimedUpdateResult(result: Result<Unit, Error>) {
    Lorvemex.lorvemexSafeCall {
        when (result) {
            is Result.Success -> null
            is Result.Failure -> Error.TimedUpdate.create(result.error)
        }
    }?.also { lorvemexError ->
        try {
            val baseConfig = lock.withLock { configHolder.baseConfig }
            // fromError may yield null, and then nothing is reported.
            Werror.fromError(lorvemexError, baseConfig, Lorvemex.instanceId)?.let { Lorvemex.reportWerror(it, baseConfig) }
        } catch (e: Throwable) {
            // Reporting failures are swallowed so they never reach the host app
        }
    }
}
