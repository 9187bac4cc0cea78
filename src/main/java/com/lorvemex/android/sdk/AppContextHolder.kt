package com.lorvemex.android.sdk

import android.content.Context
import java.lang.ref.WeakReference

/**
 * Holds the application context through a weak reference, so that the SDK does not keep it
 * alive. The context has to be retrieved only when needed and may no longer be available.
 */
internal object AppContextHolder {
    private var appContextRef: WeakReference<Context>? = null

    /**
     * Null when never set or once the context has been collected.
     */
    val appContext: Context? get() = Lorvemex.lorvemexSafeCall { appContextRef?.get() }
    fun setAppContext(context: Context) {
        // The application context is stored rather than the given one, so an activity passed in is
        // not referenced.
        Lorvemex.lorvemexSafeCall { appContextRef = WeakReference(context.applicationContext) }
    }
}
