/*
 * Handles a finished operation's result. A failure is logged, turned into a Werror using the base
 * config read under the Lorvemex lock, and then reported. Any completion then receives the result
 * through MainThreadPoster.
 */
package com.lorvemex.android.sdk

import android.util.Log
import kotlin.concurrent.withLock

internal class ResultHandler<T>(
    private val lorvemex: Lorvemex,
    private val completion: Completion<Result<T, Error>>?
) : Function1<Result<T, Error>, Unit> {

    override fun invoke(result: Result<T, Error>) {
        try {
            when (result) {
                is Result.Success -> {} // noop
                is Result.Failure -> {
                    val error = result.error
                    val config = lorvemex.lock.withLock { lorvemex.stateProvider.baseConfig }
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    // When fromError returns null, nothing is reported.
                    Werror.fromError(error, config, Lorvemex.instanceId)?.also {
                        Lorvemex.reportWerror(it, config)
                    }
                }
            }
            // A null completion skips posting, and any throwable in this path is swallowed.
            completion?.also { MainThreadPoster.post(CompletionRunnable(it, result)) }
        } catch (e: Throwable) { /* quiet catch */ }
    }

    private class CompletionRunnable<T>(val completion: Completion<Result<T, Error>>, val result: Result<T, Error>) : Runnable {
        override fun run() {
            completion.done(result)
        }
    }
}
