/*
 * Runs at app startup through androidx.startup and stores the application context, which the SDK
 * later reads from AppContextHolder for web views and the HTTP cache. A failure is logged and
 * startup continues.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.util.Log
import androidx.startup.Initializer

internal class LorvemexInitializer : Initializer<AppContextHolder> {
    override fun dependencies(): List<Class<out Initializer<*>>> = emptyList()

    override fun create(context: Context): AppContextHolder {
        try {
            AppContextHolder.setAppContext(context)
        } catch (t: Throwable) {
            val error = Error.Unexpected.create(t)
            try {
                Log.e("LorvemexSDK", "Unexpected error $error")
            } catch (e: Throwable) {
            }
        }
        return AppContextHolder
    }
}
