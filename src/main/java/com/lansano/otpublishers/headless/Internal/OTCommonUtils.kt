package com.lansano.otpublishers.headless.Internal

import android.content.Context
import com.lansano.otpublishers.headless.R

object OTCommonUtils {
    /** True when the context's theme is not an AppCompat theme, which the SDK's layouts need. */
    fun useAppCompatTheme(context: Context): Boolean {
        val attrs = context.obtainStyledAttributes(R.styleable.AppCompatTheme)
        try {
            return !attrs.hasValue(R.styleable.AppCompatTheme_windowActionBar)
        } finally {
            attrs.recycle()
        }
    }

    fun isNullOrEmpty(text: String?): Boolean = text.isNullOrEmpty()
}
