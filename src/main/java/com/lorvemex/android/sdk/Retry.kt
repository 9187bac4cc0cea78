package com.lorvemex.android.sdk

/**
 * Which source wins when both the app's settings and the config server give a value: InApp takes
 * the app's value first, Remote the server's.
 */
internal enum class Retry {
    InApp, Remote;

    companion object {
        /**
         * Falls back to the other source when the preferred one is null. The result is null only
         * when both are.
         */
        fun <T> resolve(retry: Retry, inApp: T?, remote: T?): T? = when (retry) {
            InApp -> inApp ?: remote
            Remote -> remote ?: inApp
        }
    }
}
