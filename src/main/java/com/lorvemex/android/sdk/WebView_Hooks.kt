package com.lorvemex.android.sdk

import android.annotation.SuppressLint
import android.util.Log
import android.webkit.WebView
import androidx.annotation.Keep
import kotlin.concurrent.withLock

@Keep
@SuppressLint("NewApi")
@Suppress("unused")
internal abstract class WebView_Hooks protected constructor() : WebView(null) {

    override fun loadDataWithBaseURL(
        baseUrl: String?,
        originalHTMLString: String,
        mimeType: String?,
        encoding: String?,
        historyUrl: String?
    ) {
        // Both the hook and the forwarded call use this WebView-typed reference to the current
        // object.
        val instance = Runtime.unsafeCastToWebView(this)

        try {
            val lock = Lorvemex.staticLock
            // Each lookup takes the lock separately, so the instance can change between the
            // complete and incomplete checks.
            val completeInstance = lock.withLock {
                Lorvemex.instance
            }
            // The Boolean records whether the complete instance was found. An incomplete instance
            // is used only to report errors and forward the call, never to alter the HTML.
            val lookupResult: Result<Pair<Lorvemex, Boolean>, Error> = if (completeInstance == null) {
                val incompleteInstance = lock.withLock {
                    Lorvemex.pendingInstance
                }
                if (incompleteInstance == null) {
                    Result.Failure(Error.HookLMissingInstance)
                } else {
                    Result.Success(incompleteInstance to false)
                }
            } else {
                Result.Success(completeInstance to true)
            }

            when (lookupResult) {
                is Result.Success -> {
                    val (lorvemex, complete) = lookupResult.value

                    val remoteCallbackId = lorvemex.runtimeValue
                    // Without runtimeValue there is no callback id to pause, so the original call
                    // is not forwarded at all.
                    val error: Error? = if (remoteCallbackId == null) {
                        Error.HookMissingStash
                    } else {
                        val hookResult: Result<String, Error> = if (!complete) {
                            Log.e("LorvemexSDK", "passby ildwbu")

                            Result.Failure(Error.HookUsingIncompleteInstance)
                        } else {
                            val webViewClassName = instance::class.java.canonicalName
                            val scanningClassName =
                                LorvemexNativeScanningWebView.canonicalName

                            // The SDK's scanning web view, or one whose class name is unavailable, loads the original HTML
                            if (webViewClassName == null || scanningClassName == null || webViewClassName == scanningClassName) {
                                Result.Success(originalHTMLString)
                            } else {
                                lorvemex.hookWebView(webView = instance, webViewContentString = originalHTMLString, baseUrl = baseUrl)
                            }
                        }

                        // If the hook fails, the original HTML is still loaded. The error is only
                        // reported afterwards.
                        val (html, hookError) = when (hookResult) {
                            is Result.Success -> hookResult.value to null
                            is Result.Failure -> originalHTMLString to hookResult.error
                        }

                        val callOriginalPolicy = Runtime.getOriginalCallPolicy()
                        when (callOriginalPolicy) {
                            // The hook is paused around the forwarded call, so loadDataWithBaseURL
                            // does not re-enter this method.
                            1 -> {
                                Runtime.pauseHook(remoteCallbackId)
                                instance.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                                Runtime.unpauseHook(remoteCallbackId)
                            }
                            2 -> {
                                Runtime.pauseHook(remoteCallbackId)
                                Runtime.nativeInvokeCallOriginalVoidMethod(remoteCallbackId, instance, baseUrl, html, mimeType, encoding, historyUrl)
                                Runtime.unpauseHook(remoteCallbackId)
                            }
                            else -> {
                                // Any policy value other than 1 or 2 is logged and then handled
                                // the same way as policy 1.
                                val errorMessage = String.format("error call ldwbu op <%1\$d>", callOriginalPolicy)
                                Log.e("LorvemexSDK", errorMessage)

                                Runtime.pauseHook(remoteCallbackId)
                                instance.loadDataWithBaseURL(baseUrl, html, mimeType, encoding, historyUrl)
                                Runtime.unpauseHook(remoteCallbackId)
                            }
                        }

                        hookError
                    }

                    if (error != null) {
                        // Failures while reporting are swallowed, so they cannot reach the outer
                        // catch and be reported a second time.
                        runCatching {
                            lorvemex.reportError(error)
                        }
                    }
                }
                is Result.Failure -> Lorvemex.logError(lookupResult.error)
            }
        } catch (ex: Throwable) {
            // All throwables are caught, so the override never throws to its caller.
            Lorvemex.logError(Error.Unexpected.create(ex))
        }
    }
}
