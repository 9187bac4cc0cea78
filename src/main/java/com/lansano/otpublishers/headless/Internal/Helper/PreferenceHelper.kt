package com.lansano.otpublishers.headless.Internal.Helper

import android.content.SharedPreferences

object PreferenceHelper {
    fun getBoolean(default: Boolean, prefs: SharedPreferences, key: String): Boolean =
        prefs.getBoolean(key, default)
}
