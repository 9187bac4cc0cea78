package com.lansano.otpublishers.headless.cmp.ui.tv.fragments

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lansano.otpublishers.headless.Internal.Event.TvEventHandler
import com.lansano.otpublishers.headless.Public.OTPublishersHeadlessSDK
import com.lansano.otpublishers.headless.R
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig
import com.lansano.otpublishers.headless.cmp.ui.ColorUtils
import org.json.JSONObject

/** The detail pane of a vendor: its name, its purposes and its privacy policy (none for null details). */
abstract class VendorDetailFragment : Fragment() {
    var listener: VendorListTvFragment? = null
    var otPublishersHeadlessSDK: OTPublishersHeadlessSDK? = null
    var vendorDetails: JSONObject? = null
    var eventHandler: TvEventHandler? = null
    /**
     * Updated whenever a detail text gains focus, so restoreLastFocus can return to it.
     */
    private var lastFocused: View? = null

    abstract val ui: UIPropertyConfig?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.ot_tv_vendor_detail, container, false)
        root.setBackgroundColor(ColorUtils.parseColor(Color.BLACK, ui?.backgroundColor))
        val details = vendorDetails
        // The names are joined with ", ", e.g. ["Ads", "Analytics"] gives "Ads, Analytics"; null
        // details or a missing array give null.
        val purposes = details?.optJSONArray("purposeNames")?.let { names -> (0 until names.length()).joinToString(", ") { names.getString(it) } }
        listOf(
            R.id.ot_tv_vd_name to details?.optString("name"),
            R.id.ot_tv_vd_purposes to purposes,
            R.id.ot_tv_vd_policy to details?.optString("policyUrl"),
        ).forEach { (id, text) ->
            root.findViewById<TextView>(id).apply {
                this.text = text
                // An empty or missing field hides its line instead of leaving it blank.
                visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
                setTextColor(ColorUtils.parseColor(Color.WHITE, ui?.titleTextProperty?.textColor))
                // Only gaining focus is recorded; losing it keeps the last view that had focus.
                setOnFocusChangeListener { v, hasFocus -> if (hasFocus) lastFocused = v }
            }
        }
        return root
    }

    fun focusDetails() {
        // The view is null before it is created and after it is destroyed, and then nothing is
        // focused.
        view?.findViewById<View>(R.id.ot_tv_vd_name)?.requestFocus()
    }

    fun restoreLastFocus() {
        // Falls back to the name line when no detail text has had focus yet.
        lastFocused?.requestFocus() ?: focusDetails()
    }
}

class IabVendorDetailFragment : VendorDetailFragment() {
    /**
     * Read from a static, so every IAB pane shows the config that was set last.
     */
    override val ui get() = uiProperties

    companion object {
        /**
         * Shared by all instances; the last assignment wins.
         */
        var uiProperties: UIPropertyConfig? = null
    }
}

class GoogleVendorDetailFragment : VendorDetailFragment() {
    /**
     * Same as the IAB pane, but with its own separate static config.
     */
    override val ui get() = uiProperties

    companion object {
        var uiProperties: UIPropertyConfig? = null
    }
}
