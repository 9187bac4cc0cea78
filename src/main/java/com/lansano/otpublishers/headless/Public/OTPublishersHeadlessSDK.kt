package com.lansano.otpublishers.headless.Public

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceAccessor
import org.json.JSONArray
import org.json.JSONObject

/**
 * The consent SDK for the TV screens: vendor lists and details from the vendor data in its
 * preferences (OT_CMP_VENDOR_DATA: "purposes" by id, "iab" and "google" vendor arrays), and the
 * consent choices saved beside it (OT_VENDOR_CONSENT, OT_INTERACTION_TYPE).
 */
class OTPublishersHeadlessSDK(context: Context) {
    private val preferences = PreferenceAccessor(context)
    private var vendorData = load()

    private fun load() = preferences.getJson("OT_CMP_VENDOR_DATA") ?: JSONObject()

    private fun vendors(type: String): List<JSONObject> =
        vendorData.optJSONArray(type)?.let { list -> (0 until list.length()).map { list.getJSONObject(it) } }.orEmpty()

    /** Reads the vendor data again. */
    fun reInitVendorArray() {
        vendorData = load()
    }

    /** The vendors of a type ("iab" or "google") keyed by id, in the order of their names. */
    fun getVendorListUI(type: String): JSONObject? {
        if (!vendorData.has(type)) return null
        return JSONObject().apply {
            vendors(type).sortedBy { it.optString("name").lowercase() }.forEach { put(it.getString("id"), it) }
        }
    }

    /** The vendor with its purposes' names ("purposeNames"), or null when there is none with that id. */
    fun getVendorDetails(type: String, id: String): JSONObject? {
        val vendor = vendors(type).firstOrNull { it.getString("id") == id } ?: return null
        val names = JSONArray()
        vendor.optJSONArray("purposes")?.let { ids ->
            for (i in 0 until ids.length()) names.put(vendorData.optJSONObject("purposes")?.optString(ids.getString(i)))
        }
        return JSONObject(vendor.toString()).put("purposeNames", names)
    }

    fun getVendorDetails(id: Int): JSONObject? = getVendorDetails("iab", id.toString())

    /**
     * Saves every vendor's consent: given (true), refused (false), or as it stands (null: the
     * saved choice, refused until given); and the interaction that saved it.
     */
    fun saveConsent(interaction: String, consent: Boolean?) {
        val saved = getConsent()
        val choices = JSONObject()
        for (type in listOf("iab", "google")) {
            choices.put(type, JSONObject().apply {
                vendors(type).forEach {
                    val id = it.getString("id")
                    put(id, consent?.let { given -> if (given) 1 else 0 } ?: saved.optJSONObject(type)?.optInt(id) ?: 0)
                }
            })
        }
        preferences.prefs.edit().putString("OT_VENDOR_CONSENT", choices.toString()).putString("OT_INTERACTION_TYPE", interaction).apply()
    }

    /** The saved consent: {"iab": {id: 1 or 0}, "google": {...}}. */
    fun getConsent(): JSONObject = preferences.getJson("OT_VENDOR_CONSENT") ?: JSONObject()
}
