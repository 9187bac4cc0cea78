package com.lansano.otpublishers.headless.Public.uiutils

import org.json.JSONObject

class OTVendorUtils {
    interface ItemListener {
        fun onItemClick(vendorMode: String, isItemClicked: Boolean)
    }

    /** The vendors that declare at least one of the purposes (the map's keys are purpose ids); all of them for none. */
    fun getVendorsByPurpose(purposes: HashMap<String, String>, vendors: JSONObject?): JSONObject? {
        if (vendors == null || purposes.isEmpty()) return vendors
        val result = JSONObject()
        vendors.keys().forEach { id ->
            val ids = vendors.getJSONObject(id).optJSONArray("purposes") ?: return@forEach
            if ((0 until ids.length()).any { ids.getString(it) in purposes }) result.put(id, vendors.getJSONObject(id))
        }
        return result
    }
}
