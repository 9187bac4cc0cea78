package com.lansano.otpublishers.headless.UI.mobiledatautils

import android.app.Activity
import android.util.Log
import com.lansano.otpublishers.headless.Internal.Log.OTLogger

object MobileDataUtils {
    /** True for an activity that is neither finishing nor destroyed. */
    fun isActivityValid(activity: Activity?, tag: String): Boolean {
        val valid = activity != null && !activity.isFinishing && !activity.isDestroyed
        if (!valid) OTLogger.log(tag, Log.WARN, "activity is not valid")
        return valid
    }
}
