/*
 * Serves as the callback for a WebView lookup: invoke forwards to onMatchDownResult, which builds
 * the result handed to resultCallback. Every result this instance receives is paired with the same
 * slices given at construction. Anything thrown while mapping is logged and turned into an
 * Unexpected failure, so resultCallback is still called once per incoming result.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.WebView

/**
 * Pairs a matched WebView with the fixed slices before passing it on; failures pass through with
 * their error unchanged.
 */
internal class WebViewMatchResultMapper(
    lorvemex: Lorvemex,
    val resultCallback: (Result<Pair<ScriptSlices, WebView>, Error>) -> Unit,
    val slices: ScriptSlices,
) : (Result<WebView, Error>) -> Unit {


    override fun invoke(result: Result<WebView, Error>) {
        onMatchDownResult(result)
    }


    /**
     * Example: Success(view) becomes Success(Pair(slices, view)), while Failure(e) becomes
     * Failure(e) with the same error object.
     */
    fun onMatchDownResult(matchDownResult: Result<WebView, Error>) {
        val result: Result<Pair<ScriptSlices, WebView>, Error> = try {
            when (matchDownResult) {
                is Result.Success -> {
                    Result.Success(Pair(slices, matchDownResult.value))
                }
                is Result.Failure -> {
                    Result.Failure(matchDownResult.error)
                }
            }
        } catch (t: Throwable) {
            // The original throwable is wrapped so callers receive it as an Error value rather
            // than an exception.
            val unexpected = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }

        resultCallback.invoke(result)
    }
}
