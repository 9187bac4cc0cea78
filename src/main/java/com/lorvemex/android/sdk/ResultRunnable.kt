package com.lorvemex.android.sdk

import kotlin.Unit

internal class ResultRunnable(
    private val callback: (Result<Any, Error>) -> Unit,
    private val result: Result<Any, Error>
) : Runnable {
    /**
     * Wraps a callback and its result so they can be posted as a Runnable.
     */
    override fun run() = callback(result)
}
