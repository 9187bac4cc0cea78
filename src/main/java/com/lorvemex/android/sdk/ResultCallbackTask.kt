/*
 * Runnable that hands a stored result to its callback when run.
 */
package com.lorvemex.android.sdk

import kotlin.Unit

internal class ResultCallbackTask<T>(
    private val callback: Function1<Result<T, Error>, Unit>,
    private val result: Result<T, Error>
) : Runnable {
    override fun run() {
        callback(result)
    }
}
