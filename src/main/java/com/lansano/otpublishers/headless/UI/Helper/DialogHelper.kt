package com.lansano.otpublishers.headless.UI.Helper

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.lansano.otpublishers.headless.R

object DialogHelper {
    /** Opens the sheet at the full height of the screen, with no collapsed state. */
    fun setupDialog(activity: Activity, dialog: BottomSheetDialog) {
        val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return
        sheet.layoutParams = sheet.layoutParams.apply { height = ViewGroup.LayoutParams.MATCH_PARENT }
        dialog.behavior.peekHeight = activity.resources.displayMetrics.heightPixels
        dialog.behavior.skipCollapsed = true
        dialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
