/*
 * Defers invoking the callback with the stored pair until run() is called.
 */
package com.lorvemex.android.sdk

class CallbackRunnable(
    val callback: Callback<Any?>,
    val pair: Pair<*, *>,
) : Runnable {

    override fun run() {

        callback.call(pair)
    }
}
