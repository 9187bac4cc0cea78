package com.lansano.otpublishers.headless.UI.Helper

import android.view.View

object FocusHelper {
    /** D-pad up from the view goes to the view with the id (itself, to keep focus there). */
    fun setFocusLoop(view: View, id: Int) {
        view.nextFocusUpId = id
    }

    /** D-pad right from the view goes to the view with the id. */
    fun setNextFocusTarget(view: View, id: Int) {
        view.nextFocusRightId = id
    }
}
