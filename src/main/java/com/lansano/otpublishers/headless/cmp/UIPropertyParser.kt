package com.lansano.otpublishers.headless.cmp

import android.content.Context
import com.lansano.otpublishers.headless.UI.UIProperty.VendorListProperty
import org.json.JSONObject

/** Reads the UI config of a screen type (22: TV). */
class UIPropertyParser(private val uiType: Int, private val context: Context) {
    /**
     * Builds the vendor list property from the screen's UI JSON and the vendor data.
     */
    fun parseVendorList(json: JSONObject, vendorData: JSONObject, isGoogle: Boolean): VendorListProperty =
        VendorListProperty(json, vendorData)
}
