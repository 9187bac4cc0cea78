package com.lansano.otpublishers.headless.Internal.Log

import android.util.Log

object OTLogger {
    /** level: an android.util.Log priority (3 debug, 6 error) */
    fun log(tag: String, level: Int, message: String) {
        Log.println(level, tag, message)
    }

    fun logError(tag: String, message: String) = log(tag, Log.ERROR, message)

    fun logMessage(tag: String, message: String) = log(tag, Log.INFO, message)
}
