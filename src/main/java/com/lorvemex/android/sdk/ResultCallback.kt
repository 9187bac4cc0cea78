/*
 * Turns a finished result into an error report plus a completion call on the main thread. invoke
 * first reports failures, but only when a config is supplied. It then posts a CompletionRunner so
 * the caller's completion runs via MainThreadPoster, and any Throwable from either step is
 * swallowed.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.Unit

internal class ResultCallback<T>(private val completion: Completion<Result<T, Error>>?) :
    (Result<T, Error>, AdConfig?) -> Unit {
    override fun invoke(result: Result<T, Error>, adConfig: AdConfig?) {
        try {
            report(result, adConfig)
            completion?.let {
                // Reporting happens before posting, so a throw while reporting also drops the
                // completion.
                MainThreadPoster.post(CompletionRunner(it, result))
            }
        } catch (ignored: Throwable) {
        }
    }

    private fun report(result: Result<T, Error>, adConfig: AdConfig?) {
        when (result) {
            is Result.Success -> Unit
            is Result.Failure -> adConfig?.run {
                val error = result.error
                val localizedError = error.localizedMessage ?: "No description"
                Log.e("LorvemexSDK", "Error: <$localizedError>")
                Werror.fromError(
                    error = error,
                    config = this,
                    count = Lorvemex.instanceId
                )?.also { Lorvemex.reportWerror(it, this) }
            }
        }
    }

    class CompletionRunner<T>(
        private val completion: Completion<Result<T, Error>>,
        private val result: Result<T, Error>
    ) : Runnable {
        override fun run() = completion.done(result)
    }
}
