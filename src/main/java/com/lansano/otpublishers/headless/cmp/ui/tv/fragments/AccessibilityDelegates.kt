package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.os.Bundle
import android.view.View
import android.view.accessibility.AccessibilityNodeInfo
import com.lansano.otpublishers.headless.UI.Helper.ButtonStyleHelper

/** A screen reader's click on the control does the control's action, as its key does. */
open class ActionAccessibilityDelegate(private val onClick: () -> Unit) : View.AccessibilityDelegate() {
    /**
     * Only ACTION_CLICK is taken over; focus and all other actions keep their default handling.
     */
    override fun performAccessibilityAction(host: View, action: Int, args: Bundle?): Boolean {
        if (action == AccessibilityNodeInfo.ACTION_CLICK) {
            onClick()
            // Returning true marks the action as handled, so the default click handling does not
            // run as well.
            return true
        }
        return super.performAccessibilityAction(host, action, args)
    }
}

/**
 * Runs a named SDK action with the fragment's activity, SDK, event handler and TV data.
 */
private fun VendorListTvFragment.perform(action: String) =
    ButtonStyleHelper.performAction(activity, otPublishersSdk, eventHandler, action, tvDataUtils)

/**
 * The codes follow FragmentActionListener: 31 accept all, 32 reject all, 33 confirm choices.
 */
class AcceptAllAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.dispatchAction(31, "VendorList - Allow All") })

class RejectAllAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.dispatchAction(32, "VendorList - Reject All") })

class ConfirmChoicesAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.dispatchAction(33, "VendorList - Confirm") })

/**
 * The close button and the close icon send different action names to the SDK.
 */
class CloseButtonAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.perform("VENDOR_LIST_CONTINUE_WITHOUT_ACCEPTING") })

class CloseIconAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.perform("VENDOR_LIST_CLOSE") })

class VendorTabAccessibilityDelegate(f: VendorListTvFragment) : ActionAccessibilityDelegate({ f.toggleVendorType() })

/**
 * Each letter button passes its bracket key in the form that the adapter matches, first letter to
 * last letter, together with its own view.
 */
class AlphabetAFAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.toggleAlphabetFilter("A_F", f.filterAlphabetAF) })

class AlphabetGLAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.toggleAlphabetFilter("G_L", f.filterAlphabetGL) })

class AlphabetMRAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.toggleAlphabetFilter("M_R", f.filterAlphabetMR) })

class AlphabetSZAccessibilityDelegate(f: VendorListTvFragment) :
    ActionAccessibilityDelegate({ f.toggleAlphabetFilter("S_Z", f.filterAlphabetSZ) })

class VendorFilterAccessibilityDelegate(f: VendorListTvFragment) : ActionAccessibilityDelegate({ f.showFilter() })
