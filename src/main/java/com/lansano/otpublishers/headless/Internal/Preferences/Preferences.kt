package com.lansano.otpublishers.headless.Internal.Preferences

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONException
import org.json.JSONObject

/** The SDK's preference files; a name starting with "." is one of the SDK's own (PREFIX + name). */
class PreferencesFactory(private val context: Context, private val name: String, private val mode: Int) {
    fun getPreferences(): SharedPreferences =
        context.getSharedPreferences(if (name.startsWith(".")) PREFIX + name else name, mode)

    companion object {
        const val PREFIX = "com.lansano.otpublishers.headless.preference"
    }
}

/** The data that the consent server's answers leave in the SDK's preferences. */
class PreferenceAccessor(context: Context) {
    val prefs = PreferencesFactory(context, ".OT_CMP_DEFAULT_USER", Context.MODE_PRIVATE).getPreferences()

    /** The JSON object saved under the key; null when it is missing or not JSON. */
    fun getJson(key: String): JSONObject? = prefs.getString(key, null)?.let {
        try {
            JSONObject(it)
        } catch (e: JSONException) {
            null
        }
    }

    /** The Google vendors' tab is offered when the vendor data has Google vendors. */
    fun isVendorTabEnabled(): Boolean = (getJson("OT_CMP_VENDOR_DATA")?.optJSONArray("google")?.length() ?: 0) > 0
}

/** The active profile's preferences (the common ones for an empty profile id). */
open class ProfileSharedPreferences(
    context: Context,
    prefs: SharedPreferences,
    profileId: String?,
    base: String = ".OT_CMP_DEFAULT_USER",
) : SharedPreferences by (if (profileId.isNullOrEmpty()) prefs
    else PreferencesFactory(context, "${base}_$profileId", Context.MODE_PRIVATE).getPreferences())

/** The active profile's preferences of the SDK's storage without CMP preferences. */
class ProfileStoragePreferences(context: Context, prefs: SharedPreferences, profileId: String?) :
    ProfileSharedPreferences(context, prefs, profileId, "OTT_DEFAULT_USER")
