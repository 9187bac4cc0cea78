package com.lansano.otpublishers.headless.cmp.ui.tv

import android.content.Context
import com.lansano.otpublishers.headless.Internal.Preferences.PreferenceAccessor
import com.lansano.otpublishers.headless.UI.UIProperty.UIPropertyConfig
import org.json.JSONObject

/** The TV screens' UI config, which the consent server sends and the SDK keeps (OT_TV_UI_DATA). */
object TvUiUtils {
    /**
     * Gives callers a typed view of the stored UI config.
     */
    class TvUiData(val uiPropertyConfig: UIPropertyConfig)

    /**
     * Null when nothing is stored under OT_TV_UI_DATA; both readers go to the same key.
     */
    fun getUiData(context: Context): TvUiData? =
        PreferenceAccessor(context).getJson("OT_TV_UI_DATA")?.let { TvUiData(UIPropertyConfig(it)) }

    /** The vendor list's part of the UI config. */
    fun getVendorListJson(context: Context): JSONObject? =
        PreferenceAccessor(context).getJson("OT_TV_UI_DATA")?.optJSONObject("vendorList")
}
