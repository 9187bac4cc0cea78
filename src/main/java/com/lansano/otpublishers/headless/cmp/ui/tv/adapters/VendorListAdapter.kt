package com.lansano.otpublishers.headless.cmp.ui.tv.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.Public.uiutils.OTVendorUtils
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorUtils
import com.lansano.otpublishers.headless.cmp.ui.tv.fragments.VendorListTvFragment
import org.json.JSONObject

/**
 * The rows of the IAB vendor list: the SDK's vendors, with the chosen purposes while the purpose
 * filter is on, whose names start in one of the selected letter ranges ("A_F" ...). Clicking a
 * row (Enter) selects it and shows its details.
 */
open class VendorListAdapter(
    var otVendorUtils: OTVendorUtils,
    private val fragment: VendorListTvFragment,
    private val sdk: OTPublishersHeadlessSDK,
    private var applied: Boolean,
    private var purposes: HashMap<String, String>?,
    private val activity: Context,
    private val vendorLabel: String?,
    private val type: String = "iab",
) : RecyclerView.Adapter<VendorListAdapter.Holder>() {
    /**
     * The row layout is a single TextView, which is also the holder's item view.
     */
    class Holder(val name: TextView) : RecyclerView.ViewHolder(name)

    var uiProperties: UIPropertyConfig? = null
    var alphabetBracket: ArrayList<String> = ArrayList()
    var selectedPosition = 0
    /**
     * Read at construction and again only in refreshVendors; filtering works on this copy.
     */
    private var allVendors = sdk.getVendorListUI(type)
    /**
     * The rows shown. filterVendors refills this same list in place, so callers holding the
     * returned list see later refills.
     */
    private val vendors = ArrayList<JSONObject>()

    /**
     * Takes effect at the next filterVendors call; the rows are not refiltered here.
     */
    fun setFilterApplied(filterApplied: Boolean) {
        applied = filterApplied
    }

    /**
     * Like setFilterApplied, this is only read by the next filterVendors call.
     */
    fun setPurposeMap(purposeMap: HashMap<String, String>) {
        purposes = purposeMap
    }

    /** Refills the rows from the vendors and returns them (the list that the adapter shows). */
    fun filterVendors(): ArrayList<JSONObject> {
        // A null purpose map counts as an empty one.
        val list = if (applied) otVendorUtils.getVendorsByPurpose(purposes ?: hashMapOf(), allVendors) else allVendors
        vendors.clear()
        list?.keys()?.forEach { id ->
            val first = list.getJSONObject(id).optString("name").firstOrNull()?.uppercaseChar()
            // A bracket matches by its first and last character, so "A_F" covers A to F against
            // the upper-cased first letter. With no bracket every vendor stays; with any bracket a
            // vendor without a name is dropped.
            if (alphabetBracket.isEmpty() || alphabetBracket.any { first != null && first in it.first()..it.last() }) {
                vendors.add(list.getJSONObject(id))
            }
        }
        return vendors
    }

    /** Reads the SDK's vendors again and refilters them, with the first row selected. */
    fun refreshVendors() {
        allVendors = sdk.getVendorListUI(type)
        filterVendors()
        // Set after refiltering, because the old selection may lie past the end of the new rows.
        selectedPosition = 0
    }

    override fun getItemCount() = vendors.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(activity).inflate(R.layout.ot_tv_vendor_item, parent, false) as TextView)

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val vendor = vendors[position]
        // Only one row at a time is drawn with the selection colours.
        val selected = position == selectedPosition
        val colors = uiProperties?.filterSelectionProperty
        holder.name.text = vendor.optString("name")
        holder.name.contentDescription = listOfNotNull(vendorLabel, vendor.optString("name")).joinToString(" ")
        // A missing or unparsable colour falls back to a transparent background and white text.
        holder.name.setBackgroundColor(ColorUtils.parseColor(Color.TRANSPARENT, if (selected) colors?.selectedBackgroundColor else colors?.backgroundColor))
        holder.name.setTextColor(ColorUtils.parseColor(Color.WHITE, if (selected) colors?.selectedTextColor else uiProperties?.titleTextProperty?.textColor))
        holder.name.setOnClickListener {
            // Rows marked IS_EMPTY_OBJECT cannot be selected.
            if (vendor.optBoolean("IS_EMPTY_OBJECT")) return@setOnClickListener
            val previous = selectedPosition
            // adapterPosition is read at click time, because the row may have moved since it was
            // bound.
            selectedPosition = holder.adapterPosition
            // The old and the new row are both redrawn, so only the new one keeps the selected
            // colours.
            notifyItemChanged(previous)
            notifyItemChanged(selectedPosition)
            fragment.onVendorSelected(selectedPosition, vendor.optString("id"))
        }
    }
}

/** The rows of the Google vendor list (no purpose filter). */
class GoogleVendorListAdapter(
    otVendorUtils: OTVendorUtils,
    fragment: VendorListTvFragment,
    sdk: OTPublishersHeadlessSDK,
    activity: Context,
) : VendorListAdapter(otVendorUtils, fragment, sdk, false, null, activity, null, "google")
