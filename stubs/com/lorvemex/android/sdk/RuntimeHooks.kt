// Stand-in for the scanning SDK's native method-hook engine (ART method swizzling, a native
// library behind Runtime.install, uninstall, pauseHook, unpauseHook, getOriginalCallPolicy and
// nativeInvokeCallOriginalVoidMethod): it can't run on the JVM, so it answers that no hook could be
// installed, and a call of the original method is the plain Java call.
package com.lorvemex.android.sdk

import android.webkit.WebView

internal object RuntimeHooks {
    /** Hooks the methods with these parameter types; answers the installed hook's id, or null: none could be installed. */
    fun install(vararg parameterTypes: Array<Class<*>>): Long? = null

    /** Answers false: there is no installed hook to remove. */
    fun uninstall(id: Long): Boolean = false

    fun pauseHook(id: Long) {}

    fun unpauseHook(id: Long) {}

    /** 1: the original method is reached by calling it while the hook is paused. */
    fun getOriginalCallPolicy(): Int = 1

    fun nativeInvokeCallOriginalVoidMethod(id: Long, instance: WebView, baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        instance.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
}
