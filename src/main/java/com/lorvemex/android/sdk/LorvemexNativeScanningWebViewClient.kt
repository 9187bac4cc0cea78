/*
 * Handles the render process of an SDK scanning web view going away. The waiting one-off scan
 * callback for that web view fails through Lorvemex.onRenderProcessGone, with crash details on API
 * 26 and later. Any exception is logged and sent as a werror with the instance's current config.
 */
package com.lorvemex.android.sdk

import android.os.Build
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebView
import android.webkit.WebViewClient
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

/**
 * Holds Lorvemex weakly so the client does not keep the SDK instance alive.
 */
internal class LorvemexNativeScanningWebViewClient(
    lorvemexRef: WeakReference<Lorvemex>
) : WebViewClient() {
    val weakLorvemex: WeakReference<Lorvemex> = lorvemexRef

    override fun onRenderProcessGone(
        view: WebView,
        detail: RenderProcessGoneDetail
    ): Boolean {
        val result = try {
            Result.Success(weakLorvemex.get())
        } catch (t: Throwable) {
            val error = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (e: Throwable) {
            }
            Result.Failure(error)
        }
        val lorvemex = when (result) {
            is Result.Success -> result.value
            is Result.Failure -> null
        }
        // A collected instance means nothing waits for the result, so nothing is done.
        if (lorvemex != null) {
            var unexpected: Error.Unexpected? = null
            try {
                val didCrash: Boolean?
                val priority: Int?
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    didCrash = detail.didCrash()
                    priority = detail.rendererPriorityAtExit()
                } else {
                    didCrash = null
                    priority = null
                }
                lorvemex.onRenderProcessGone(view, didCrash, priority)
            } catch (t: Throwable) {
                unexpected = Error.Unexpected.create(t)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (e: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val adConfig = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                    Log.e("LorvemexSDK", "Error: <" + (unexpected.localizedMessage ?: "No description") + ">")
                    val werror = Werror.fromError(unexpected, adConfig, Lorvemex.instanceId)
                    if (werror != null) {
                        Lorvemex.reportWerror(werror, adConfig)
                    }
                } catch (t: Throwable) {
                }
            }
        }
        // Returning true tells WebView that the loss was handled, so the system does not kill the
        // app; the dead web view must not be used again.
        return true
    }
}
