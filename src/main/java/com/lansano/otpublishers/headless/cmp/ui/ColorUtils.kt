package com.lansano.otpublishers.headless.cmp.ui

import android.graphics.Color

object ColorUtils {
    /** The colour ("#RRGGBB", "#AARRGGBB" or a name); the default when it is missing or not a colour. */
    fun parseColor(default: Int, color: String?): Int {
        // Color.parseColor rejects an empty string, so it falls back here without going through
        // the exception.
        if (color.isNullOrEmpty()) return default
        return try {
            Color.parseColor(color)
        } catch (e: IllegalArgumentException) {
            default
        }
    }
}
