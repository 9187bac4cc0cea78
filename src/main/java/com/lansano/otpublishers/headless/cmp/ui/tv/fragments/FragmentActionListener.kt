package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

/** The host's answer to the vendor list's buttons: 31 accept all, 32 reject all, 33 confirm choices. */
interface FragmentActionListener {
    /**
     * The code tells which of the three buttons was pressed.
     */
    fun onAction(actionCode: Int)
}
