/*
 * Receives string messages from JavaScript in a WebView and routes them to the SDK instance.
 * postMessage first resolves the instance and then the WebView, both through weak references. It
 * then hands dispatch to MainThreadPoster.post, where the message prefix picks a handler and is
 * stripped before the rest is passed on. Every stage catches Throwable and logs it. When the base
 * config's error tags allow, the error is turned into a Werror and reported, so no exception
 * travels back into the JavaScript call.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

internal class WebView_Interface(instance: Lorvemex, webView: WebView) {

    /**
     * Both are held weakly, so this bridge does not by itself keep the SDK instance or the WebView
     * reachable. Either may be gone when a message arrives, and each case yields its own
     * PostMessage missing error.
     */
    val instanceRef = WeakReference(instance)
    val webViewRef = WeakReference(webView)

        /**
         * WebView calls JavascriptInterface methods on a background thread rather than the main
         * thread. The message handlers below run only inside the posted block.
         */
        @JavascriptInterface
        fun postMessage(body: String) {
            val pair: Pair<Result<Lorvemex, Error>, AdConfig?> = try { // Get the instance
                val instance = instanceRef.get()
                if (instance == null) {
                    Pair(Result.Failure(Error.PostMessageInstanceMissing), null)
                } else {
                    Pair(Result.Success(instance), null)
                }
            } catch (t: Throwable) {
                // The nested try keeps a throwing Log call from escaping into the JavaScript
                // caller.
                val unexpected = Error.Unexpected.create(t)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Pair(Result.Failure(unexpected), null)
            }
            when (val resultInstance = pair.first) {
                is Result.Failure -> {
                    try {
                        pair.second?.let { config ->
                            val error = resultInstance.error
                            Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                            Werror.fromError(error, config, Lorvemex.instanceId)?.let { werror ->
                                Lorvemex.reportWerror(werror, config)
                            }
                        }
                    } catch (ignored: Throwable) {
                    }
                }
                is Result.Success -> {
                    val lorvemex = resultInstance.value
                    var error: Error? = null
                    try { // Get the webView
                        val webView = webViewRef.get()
                        if (webView == null) {
                            error = Error.PostMessageWebViewMissing
                        } else {
                            val message = body
                            // Everything in this block runs later, so its exceptions are caught by
                            // the inner handler, never by the catch around webViewRef.get.
                            MainThreadPoster.post {
                                var messageError: Error? = null
                                try {
                                    // Branches are tried in order and the first matching prefix
                                    // wins. drop removes that many leading characters, so only the
                                    // text after the prefix reaches the handler.
                                    when {
                                        message.startsWith(ScanningScriptSource.Salt.MessageNames.werrorPrefix) -> { // Internal Werror
                                            // Only this branch feeds a returned error into
                                            // messageError; the results of the one-off and
                                            // detection handlers are not inspected here.
                                            messageError = lorvemex.submitWerror(
                                                webView,
                                                message.drop(
                                                    ScanningScriptSource.Salt.MessageNames.werrorPrefixLength
                                                )
                                            )
                                        }
                                        message.startsWith(ScanningScriptSource.Salt.MessageNames.oneOffPrefix) -> { // One-off scan
                                            lorvemex.submitOneOffScanResult(
                                                webView,
                                                message.drop(
                                                    ScanningScriptSource.Salt.MessageNames.oneOffPrefixLength
                                                )
                                            )
                                        }
                                        message.startsWith(ScanningScriptSource.Salt.MessageNames.detectionPrefix) -> { // In-App detection report
                                            lorvemex.onDetectionReport(
                                                webView,
                                                message.drop(
                                                    ScanningScriptSource.Salt.MessageNames.detectionPrefixLength
                                                )
                                            )
                                        }
                                        // Debug-tagged messages end here without any handler call
                                        // and raise no error.
                                        message.startsWith(ScriptMarkers.debugTag) -> {
                                            message.drop(ScriptMarkers.debugTagLength)
                                        }
                                        else -> {
                                            // Any other message becomes an error that carries the
                                            // full message text.
                                            messageError = Error.PostMessageUnknownMessage.create(
                                                message
                                            )
                                        }
                                    }
                                } catch (t: Throwable) {
                                    messageError = Error.Unexpected.create(t)
                                    try {
                                        Log.e("LorvemexSDK", "Unexpected error $messageError")
                                    } catch (ignored: Throwable) {
                                    }
                                }
                                messageError?.let { reportedError ->
                                    try {
                                        // The base config is read inside lorvemex.lock and then
                                        // used outside it.
                                        val config = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                                        // The error is always logged. Werror.fromError returns
                                        // null unless the error's tags overlap the config's
                                        // errorTagsToReport, so only those tags are reported.
                                        // Lorvemex.instanceId goes in as the count.
                                        Log.e(
                                            "LorvemexSDK",
                                            "Error: <${reportedError.localizedMessage ?: "No description"}>"
                                        )
                                        Werror.fromError(reportedError, config, Lorvemex.instanceId)?.let { werror ->
                                            Lorvemex.reportWerror(werror, config)
                                        }
                                    } catch (ignored: Throwable) {
                                    }
                                }
                            }
                        }
                    } catch (t: Throwable) {
                        // This catch covers only failures from webViewRef.get and from posting the
                        // block, not from the dispatch itself.
                        error = Error.Unexpected.create(t)
                        try {
                            Log.e("LorvemexSDK", "Unexpected error $error")
                        } catch (ignored: Throwable) {
                        }
                    }
                    // Here the error is either PostMessageWebViewMissing or an Unexpected from the
                    // outer try. It takes the same log-then-filtered-report path as message
                    // errors.
                    error?.let { reportedError ->
                        try {
                            val config = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                            Log.e("LorvemexSDK", "Error: <${reportedError.localizedMessage ?: "No description"}>")
                            Werror.fromError(reportedError, config, Lorvemex.instanceId)?.let { werror ->
                                Lorvemex.reportWerror(werror, config)
                            }
                        } catch (ignored: Throwable) {
                        }
                    }
                }
            }
        }

}
