/*
 * Runs a one-shot slot-matching check when a WebView is first attached to a window, then reports
 * any failure. The listener removes itself on that first attach and reaches the SDK and WebView
 * through weak references before calling checkSlotMatching. Any Throwable becomes an
 * Error.Unexpected, which is logged. When Werror.fromError yields a report, it is sent through
 * Lorvemex.reportWerror with the base config read under the SDK lock.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference
import kotlin.concurrent.withLock

internal class AttachListener(
    private val webView: WebView,
    private val lorvemex: Lorvemex,
    private val lorvemexRef: WeakReference<Lorvemex>,
    private val webViewRef: WeakReference<WebView>
) : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {
        // Unregistering first means a later reattach never runs the check again.
        webView.removeOnAttachStateChangeListener(this)
        val unexpected: Error.Unexpected? = try {
            // If either referent has been collected, the check is skipped and the result stays
            // null, which counts as success.
            lorvemexRef.get()?.let { referencedLorvemex ->
                webViewRef.get()?.let { referencedWebView ->
                    referencedLorvemex.checkSlotMatching(referencedWebView, true, null)
                }
            }
            null
        } catch (e: Throwable) {
            Error.Unexpected.create(e).also {
                try {
                    Log.e("LorvemexSDK", "Unexpected error $it")
                } catch (ignored: Throwable) {
                }
            }
        }
        if (unexpected != null) {
            try {
                // Config is read under the Lorvemex lock so the state is not read mid-update.
                val adConfig = lorvemex.lock.withLock {
                    lorvemex.configHolder.baseConfig
                }
                val localizedError = unexpected.localizedMessage ?: "No description"
                Log.e("LorvemexSDK", "Error: <$localizedError>")
                Werror.fromError(
                    unexpected,
                    adConfig,
                    Lorvemex.instanceId
                )?.also { Lorvemex.reportWerror(it, adConfig) }
            } catch (ignored: Throwable) {
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) = Unit
}
