package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.Helper.ButtonStyleHelper
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig
import com.lansano.otpublishers.headless.UI.UIProperty.VendorListProperty
import com.lansano.otpublishers.headless.cmp.ui.ColorUtils

/** The purpose filter: a check box per purpose of the vendor data; Apply hands the chosen ones (id to name) to the list. */
class VendorFilterFragment : DialogFragment() {
    var vendorListFragment: VendorListTvFragment? = null
    /**
     * The purposes already chosen, as id to name; only read when the view is created.
     */
    var map: HashMap<String, String>? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.ot_tv_vendor_filter, container, false)
        val ui = VL_FILTER_PROPERTY
        root.setBackgroundColor(ColorUtils.parseColor(Color.BLACK, ui?.backgroundColor))
        // A copy, so ticking boxes does not change map; only Apply hands the copy to the list.
        val chosen = HashMap(map ?: hashMapOf())
        val purposes = VENDOR_DATA?.purposes
        val list = root.findViewById<LinearLayout>(R.id.ot_tv_filter_purposes)
        purposes?.keys()?.forEach { id ->
            list.addView(CheckBox(requireContext()).apply {
                text = purposes.getString(id)
                // Boxes start ticked for the purposes chosen earlier.
                isChecked = id in chosen
                setTextColor(ColorUtils.parseColor(Color.WHITE, ui?.titleTextProperty?.textColor))
                // The box's label is stored as the name, so the map holds the same text that was
                // shown.
                setOnCheckedChangeListener { _, checked -> if (checked) chosen[id] = text.toString() else chosen.remove(id) }
            })
        }
        root.findViewById<Button>(R.id.ot_tv_filter_apply).apply {
            ButtonStyleHelper.applyButtonFocusStyle(false, this, ui?.confirmMyChoiceProperty)
            setOnClickListener {
                // With no list fragment set, Apply just closes the dialog.
                vendorListFragment?.applyPurposeFilter(chosen)
                dismiss()
            }
        }
        return root
    }

    companion object {
        /**
         * Static and shared by every dialog; when this is null no purpose boxes are shown.
         */
        var VENDOR_DATA: VendorListProperty? = null
        var VL_FILTER_PROPERTY: UIPropertyConfig? = null
    }
}
