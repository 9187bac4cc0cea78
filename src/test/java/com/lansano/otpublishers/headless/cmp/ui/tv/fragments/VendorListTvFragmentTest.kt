package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.KeyEvent
import android.view.View
import android.view.accessibility.AccessibilityManager
import android.widget.CheckBox
import android.widget.LinearLayout
import com.lansano.otpublishers.headless.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = TvHost.TV)
class VendorListTvFragmentTest {
  private val host = TvHost()
  private val iab = listOf("Acme Ads", "Brightline Media", "Helix Analytics", "Tandem Metrics", "Zephyr Bidding")

  /**
   * Reads vendor `id`'s value from the "iab" object of the SDK's consent JSON; getInt throws if
   * the vendor is missing.
   */
  private fun consent(id: String) = host.sdk.getConsent().getJSONObject("iab").getInt(id)

  @Test
  fun showsIabVendorsInOrderWithFirstVendorsDetails() {
    val sheet = host.show()
    assertEquals("Vendors - IAB Vendors", sheet.vlTitle.text.toString())
    assertEquals(iab, host.rows())
    assertEquals("Acme Ads | Store and/or access information on a device, Use limited data to select advertising, " +
        "Create profiles for personalised advertising | https://acme.example/privacy", host.details())
  }

  @Test
  fun letterFiltersLimitRowsShowNoResultsAndGoogleTabShowsGoogleVendors() {
    val sheet = host.show()
    // Two letter filters together show the union of their ranges: A–F keeps Acme and Brightline,
    // S–Z keeps Tandem and Zephyr, so Helix drops out.
    host.click(sheet.filterAlphabetAF)
    host.click(sheet.filterAlphabetSZ)
    assertEquals(listOf("Acme Ads", "Brightline Media", "Tandem Metrics", "Zephyr Bidding"), host.rows())
    // A second click deselects each filter. M–R alone then matches none of the five, so one "No
    // results found" row appears and the details stay empty.
    host.click(sheet.filterAlphabetAF)
    host.click(sheet.filterAlphabetSZ)
    host.click(sheet.filterAlphabetMR)
    assertEquals(listOf("No results found"), host.rows())
    assertEquals("", host.details())
    // The Google tab is filtered independently: all three Google vendors show although M–R was the
    // last IAB choice.
    host.click(sheet.buttonTab)
    assertEquals("Vendors - Google Vendors", sheet.vlTitle.text.toString())
    assertEquals(listOf("Kestrel Display", "Lumen Reach", "Orbit Audiences"), host.rows())
    assertEquals("Kestrel Display | https://kestrel.example/privacy", host.details())
  }

  @Test
  fun purposeFilterLimitsIabRowsAndClearingItShowsAllAgain() {
    val sheet = host.show()
    host.click(sheet.vlFilter)
    // The second checkbox in the purposes list. After apply, only vendors declaring that purpose
    // remain, and the filter button shows as selected.
    host.click(host.top.findViewById<LinearLayout>(R.id.ot_tv_filter_purposes).getChildAt(1))
    host.click(host.top.findViewById(R.id.ot_tv_filter_apply))
    assertEquals(listOf("Acme Ads", "Zephyr Bidding"), host.rows())
    assertTrue(sheet.vlFilter.isSelected)
    // Reopening the filter keeps the applied purpose checked. Unchecking it and applying restores
    // all five rows and deselects the button.
    host.click(sheet.vlFilter)
    val purpose = host.top.findViewById<LinearLayout>(R.id.ot_tv_filter_purposes).getChildAt(1) as CheckBox
    assertTrue(purpose.isChecked)
    host.click(purpose)
    host.click(host.top.findViewById(R.id.ot_tv_filter_apply))
    assertEquals(iab, host.rows())
    assertFalse(sheet.vlFilter.isSelected)
  }

  @Test
  fun selectingARowShowsItsDetails() {
    val sheet = host.show()
    // Focus starts on the first row. Two presses of Down reach the third row (Helix), and Enter
    // shows its details.
    sheet.vendorList.getChildAt(0).requestFocus()
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_DPAD_DOWN)
    host.press(KeyEvent.KEYCODE_ENTER)
    assertEquals("Helix Analytics | Store and/or access information on a device, Measure advertising performance | " +
        "https://helix.example/privacy", host.details())
  }

  @Test
  fun buttonsReachTheListenerOrSaveTheChoiceAndCloseTheSheet() {
    val sheet = host.show()
    host.click(sheet.btnVlConfirm)
    host.click(sheet.btnVlAccept)
    host.click(sheet.btnVlReject)
    // While a listener is set, each button only reports its code, in click order (confirm 33,
    // accept 31, reject 32), and the sheet stays open.
    assertEquals(listOf(33, 31, 32), host.actions)
    assertTrue(host.shown)
    // Without a listener, accept saves consent 1 for vendor 57 itself and closes the sheet.
    sheet.actionListener = null
    host.click(sheet.btnVlAccept)
    assertFalse(host.shown)
    assertEquals(1, consent("57"))
    // Confirm saves the current choices, so vendor 57 keeps the 1 from the earlier accept.
    host.show(listener = false)
    host.click(host.sheet.btnVlConfirm)
    assertEquals(1, consent("57"))
    host.show()
    // The close icon closes without changing consent.
    host.click(host.sheet.vlCloseIcon)
    assertFalse(host.shown)
    assertEquals(1, consent("57"))
    host.show()
    // Unlike the close icon, btnClose also records 0 for vendor 57.
    host.click(host.sheet.btnClose)
    assertFalse(host.shown)
    assertEquals(0, consent("57"))
    host.show()
    host.press(KeyEvent.KEYCODE_BACK)
    assertFalse(host.shown)
  }

  @Test
  fun aHeldKeyActsOnceAndEnterNeverClosesTheSheet() {
    val sheet = host.show()
    host.click(sheet.filterAlphabetAF)
    // Repeat count 1 marks an auto-repeat from a held Enter. It must neither toggle AF off again
    // nor close the sheet.
    host.top.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER, 1))
    assertTrue(sheet.filterAlphabetAF.isSelected)
    assertTrue(host.shown)
  }

  @Test
  fun vendorDataThatIsNotJsonShowsAnEmptyListWithoutTheGoogleTab() {
    // Vendor data that is not JSON is stored under the key the SDK reads; the sheet must show an
    // empty list rather than fail.
    host.activity.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
      .edit().putString("OT_CMP_VENDOR_DATA", "not json").commit()
    // A spoken-feedback service makes the sheet behave as with a screen reader, which brings in
    // the focus bridges used below.
    shadowOf(host.activity.getSystemService(AccessibilityManager::class.java))
      .setEnabledAccessibilityServiceList(listOf(AccessibilityServiceInfo().apply { feedbackType = AccessibilityServiceInfo.FEEDBACK_SPOKEN }))
    val sheet = host.show()
    assertEquals(emptyList<String>(), host.rows())
    assertEquals("", host.details())
    assertEquals(View.GONE, sheet.buttonTab.visibility)
    // a screen reader's focus crosses the right bridge, then Right on a button finds no details to focus
    sheet.rightFocusRedirectorViewForDetailsPage.requestFocus()
    sheet.btnVlAccept.requestFocus()
    host.press(KeyEvent.KEYCODE_DPAD_RIGHT)
    assertTrue(host.shown)
  }
}
