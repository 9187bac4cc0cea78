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
  /**
   * A new host per test, so the preferences are written before each run.
   */
  private val host = TvHost()

  private fun list() = "rows ${host.rows()}; details: ${host.details()}"

  @Test
  fun run() {
    val sheet = host.show()
    println("1. shown: \"${sheet.vlTitle.text}\", window \"${sheet.dialog?.window?.attributes?.title}\"; ${list()}; focus ${host.focused()}")

    host.click(sheet.filterAlphabetAF)
    println("2. A-F: ${list()}")
    // A second click turns A-F off, so M-R is seen alone.
    host.click(sheet.filterAlphabetAF)
    host.click(sheet.filterAlphabetMR)
    println("   A-F off, M-R: ${list()}")
    host.click(sheet.filterAlphabetMR)
    host.click(sheet.buttonTab)
    println("   tab: \"${sheet.vlTitle.text}\"; ${list()}")
    // A second press of the tab brings back the first title.
    host.click(sheet.buttonTab)
    println("   tab: \"${sheet.vlTitle.text}\"; ${list()}")

    host.click(sheet.vlFilter)
    // The filter is the dialog on top now, so it is searched rather than the sheet.
    val purposes = host.top.findViewById<LinearLayout>(R.id.ot_tv_filter_purposes)
    println("3. filter: ${(0 until purposes.childCount).map { (purposes.getChildAt(it) as CheckBox).text }}")
    // Child 3 is the fourth purpose; down then Enter applies the filter.
    host.click(purposes.getChildAt(3))
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    println("   checked \"${(purposes.getChildAt(3) as CheckBox).text}\", focus ${host.focused()}")
    host.press(KeyEvent.KEYCODE_ENTER)
    println("   applied ${sheet.purposeMap}: ${list()}")

    // Focus is put on the first row directly; down moves it to the second.
    sheet.vendorList.getChildAt(0).requestFocus()
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    println("4. focus ${host.focused()}")
    host.press(KeyEvent.KEYCODE_ENTER)
    println("   Enter: ${list()}")

    // With a listener, each button only reports its action code.
    host.click(sheet.btnVlConfirm)
    host.click(sheet.btnVlAccept)
    host.click(sheet.btnVlReject)
    println("5. confirm, accept all, reject all: listener received ${host.actions}; sheet shown ${host.shown}")
    // Without a listener, accept all saves the consent itself.
    sheet.actionListener = null
    host.click(sheet.btnVlAccept)
    println("   without a listener, accept all: saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    // A new sheet, without a listener, for reject all.
    host.show(listener = false)
    host.click(host.sheet.btnVlReject)
    println("   reject all: saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    host.show()
    host.click(host.sheet.vlCloseIcon)
    println("   close icon: sheet shown ${host.shown}")
    host.show()
    host.click(host.sheet.btnClose)
    println("   \"${host.sheet.btnClose.text}\": saved ${host.sdk.getConsent()}; sheet shown ${host.shown}")
    host.show()
    // Back goes to the sheet's dialog, since no filter is open.
    host.press(KeyEvent.KEYCODE_BACK)
    println("   Back: sheet shown ${host.shown}")
  }
}
