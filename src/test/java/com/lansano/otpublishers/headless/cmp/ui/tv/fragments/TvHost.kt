package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.app.Dialog
import android.content.Context
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * The host of the TV vendor list under Robolectric: the consent server's data in the SDK's
 * preferences (stubs/data/vendor-data.json), a FragmentActivity that shows the sheet with the SDK
 * and vendor utils set, and a remote control that sends it D-pad keys.
 */
class TvHost {
  /**
   * setup() takes the activity through resume, so a dialog fragment can be shown on it.
   */
  val activity: FragmentActivity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
  val actions = ArrayList<Int>()
  lateinit var sdk: OTPublishersHeadlessSDK
  lateinit var sheet: VendorListTvFragment

  init {
    val data = JSONObject(File("stubs/data/vendor-data.json").readText())
    // Written before show() builds the SDK, so the SDK reads this data.
    val prefs = activity.getSharedPreferences("com.lansano.otpublishers.headless.preference.OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE)
    // commit() writes at once; the values are stored as JSON strings.
    prefs.edit().apply { listOf("OT_CMP_VENDOR_DATA", "OT_TV_UI_DATA").forEach { putString(it, data.getJSONObject(it).toString()) } }.commit()
  }

  /** Shows a new sheet; with a listener, the buttons' action codes go to [actions]. */
  fun show(listener: Boolean = true): VendorListTvFragment {
    // Each show() builds a new SDK and sheet; sdk and sheet always name the latest.
    sdk = OTPublishersHeadlessSDK(activity)
    sheet = VendorListTvFragment()
    sheet.otPublishersSdk = sdk
    sheet.otVendorUtils = OTVendorUtils()
    if (listener) sheet.actionListener = object : FragmentActionListener {
      override fun onAction(actionCode: Int) {
        actions += actionCode
      }
    }
    sheet.show(activity.supportFragmentManager, "OT_VENDOR_LIST")
    // One second of main-looper time lets the sheet's delayed work run before it is read.
    idle()
    return sheet
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

  val shown get() = sheet.dialog?.isShowing == true

  /** The dialog on top: the purpose filter while it is open, else the sheet. */
  val top: Dialog get() = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: sheet.requireDialog()

  /** Presses a key; an arrow that no view takes moves the focus, as the window's view root does. */
  fun press(keyCode: Int) {
    val dialog = top
    // Only the four D-pad arrows move the focus; other unhandled keys do nothing more.
    if (!dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, keyCode))) {
      val direction = mapOf(
        KeyEvent.KEYCODE_DPAD_UP to View.FOCUS_UP, KeyEvent.KEYCODE_DPAD_DOWN to View.FOCUS_DOWN,
        KeyEvent.KEYCODE_DPAD_LEFT to View.FOCUS_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT to View.FOCUS_RIGHT,
      )[keyCode]
      if (direction != null) dialog.currentFocus?.focusSearch(direction)?.requestFocus(direction)
    }
    // The key-up goes only if the key-down left the dialog showing.
    if (dialog.isShowing) dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, keyCode))
    idle()
  }

  /** Focuses the view and presses Enter on it. */
  fun click(view: View) {
    view.requestFocus()
    press(KeyEvent.KEYCODE_ENTER)
  }

  /**
   * Every row of vendorList must be a TextView, or the cast throws.
   */
  fun rows(): List<String> = sheet.vendorList.let { list -> (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() } }

  fun details(): String {
    // The latest detail pane; "" when there is none or its view is not a ViewGroup.
    val pane = sheet.childFragmentManager.fragments.filterIsInstance<VendorDetailFragment>().lastOrNull()?.view as? android.view.ViewGroup
      ?: return ""
    // Only visible texts, joined with " | ".
    return (0 until pane.childCount).map { pane.getChildAt(it) as TextView }.filter { it.visibility == View.VISIBLE }.joinToString(" | ") { it.text }
  }

  companion object {
    /** a 1080p television */
    const val TV = "w960dp-h540dp-land-television-xhdpi"
  }

  /**
   * A focused view that is not a TextView must have a resource id for its name to print.
   */
  fun focused(): String = top.currentFocus?.let { (it as? TextView)?.text?.toString() ?: activity.resources.getResourceEntryName(it.id) } ?: "nothing"
}
