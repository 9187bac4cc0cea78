package com.lorvemex.android.sdk

import android.util.Log
import android.view.View
import android.webkit.WebView
import java.util.concurrent.locks.ReentrantLock

class Lorvemex(val settings: Settings) {

    companion object {
        fun reportError(werror: Werror, adrequrl: AdRequestUrl) {
            // Encoding happens in two stages, JSON then Base64, and a failure at either stage is
            // logged rather than thrown. Callers of reportError never see an exception from
            // encoding.
            when (val jsonResult = Encoding.encodeJson(werror, Werror.Companion::encode)) {
                is Result.Success -> {
                    val json = jsonResult.value
                    when (val base64Result = Encoding.encodeBase64(json)) {
                        is Result.Success -> {
                            val base64 = base64Result.value
                            // The upload result arrives later in a callback. The try/catch there
                            // keeps a failure while logging from escaping into the caller of that
                            // callback.
                            upload(adrequrl.baseUrl(), base64) { uploadResult ->
                                try {
                                    when (uploadResult) {
                                        is Result.Success -> Unit
                                        is Result.Failure -> Log.e("LorvemexSDK", "Error Report failed: report <$json>, error <${uploadResult.error.localizedMessage}>")
                                    }
                                } catch (e: Throwable) {
                                    // a failure while logging is ignored
                                }
                            }
                        }
                        is Result.Failure -> {
                            Log.e("LorvemexSDK", "Error Report failed: report <$json>, error <${base64Result.error.localizedMessage}>")
                        }
                    }
                }
                is Result.Failure -> {
                    // The JSON step failed, so no JSON string exists and the raw werror is logged
                    // in its place.
                    Log.e("LorvemexSDK", "Error Report failed: report <$werror>, error <${jsonResult.error.localizedMessage}>")
                }
            }
        }

    }

    var configHolder: ConfigHolder? = null

    /**
     * This lock is held alongside configHolder and config, which are mutable and may be read from
     * more than one thread.
     */
    val lock: ReentrantLock = ReentrantLock()

    var config: Config? = null

    // MARK: - Slot States
    sealed class SlotState {
        /**
         * callbacks is nullable, so a null list is a separate case from an empty one.
         */
        class Loaded(
            val webView: WebView,
            val callbacks: List<(String?) -> Unit>?,
            val providedPlacementId: String
        ) : SlotState()

        class Attached(val webView: WebView) : SlotState()
        class Failed(val error: Error) : SlotState()
        class Rendered(val slotView: View) : SlotState()
    }

    // MARK: - Placement State
    sealed class PlacementState {
        object Idle : PlacementState()
        class Placed(val placementId: String) : PlacementState()
        object Cleared : PlacementState()
    }

    val slotMatcher = SlotMatching.SlotMatcher()

}
