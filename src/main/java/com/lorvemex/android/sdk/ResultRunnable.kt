/*
 * Pairs a result with a callback so the callback can be queued as a Runnable.
 */
package com.lorvemex.android.sdk

import kotlin.Unit

internal class ResultRunnable<T>(
    private val callback: (Result<T, Error>) -> Unit,
    private val result: Result<T, Error>
) : Runnable {
    override fun run() = callback(result)
}
