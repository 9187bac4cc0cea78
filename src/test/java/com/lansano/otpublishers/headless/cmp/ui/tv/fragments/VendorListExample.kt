package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.LinearLayout
import com.lansano.otpublishers.headless.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Shows the TV vendor list in a host activity, drives it with D-pad keys and prints what it shows. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class VendorListExample {
  private val host = TvHost()

  private fun print(what: String) = println(what)

  private fun list() = "rows ${host.rows()}; details: ${host.details()}"

  @Test
  fun run() {
    val sheet = host.show()
    print("1. shown: \"${sheet.vlTitle.text}\", window \"${sheet.dialog?.window?.attributes?.title}\"; ${list()}; focus ${host.focused()}")

    host.click(sheet.filterAlphabetAF)
    print("2. A-F: ${list()}")
    host.click(sheet.filterAlphabetAF)
    host.click(sheet.filterAlphabetMR)
    print("   A-F off, M-R: ${list()}")
    host.click(sheet.filterAlphabetMR)
    host.click(sheet.buttonTab)
    print("   tab: \"${sheet.vlTitle.text}\"; ${list()}")
    host.click(sheet.buttonTab)
    print("   tab: \"${sheet.vlTitle.text}\"; ${list()}")

    host.click(sheet.vlFilter)
    val purposes = host.top.findViewById<LinearLayout>(R.id.ot_tv_filter_purposes)
    print("3. filter: ${(0 until purposes.childCount).map { (purposes.getChildAt(it) as CheckBox).text }}")
    host.click(purposes.getChildAt(3))
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    print("   checked \"${(purposes.getChildAt(3) as CheckBox).text}\", focus ${host.focused()}")
    host.press(KeyEvent.KEYCODE_ENTER)
    print("   applied ${sheet.purposeMap}: ${list()}")

    sheet.vendorList.getChildAt(0).requestFocus()
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    print("4. focus ${host.focused()}")
    host.press(KeyEvent.KEYCODE_ENTER)
    print("   Enter: ${list()}")

    host.click(sheet.btnVlConfirm)
    host.click(sheet.btnVlAccept)
    host.click(sheet.btnVlReject)
    print("5. confirm, accept all, reject all: listener received ${host.actions}; sheet shown ${host.shown}")
    sheet.actionListener = null
    host.click(sheet.btnVlAccept)
    print("   without a listener, accept all: saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    host.show(listener = false)
    host.click(host.sheet.btnVlReject)
    print("   reject all: saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    host.show()
    host.click(host.sheet.vlCloseIcon)
    print("   close icon: sheet shown ${host.shown}")
    host.show()
    host.click(host.sheet.btnClose)
    print("   \"${host.sheet.btnClose.text}\": saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    host.show()
    host.press(KeyEvent.KEYCODE_BACK)
    print("   Back: sheet shown ${host.shown}")
  }
}
