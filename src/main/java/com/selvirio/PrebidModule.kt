/*
 * Bridges the Prebid Mobile SDK to React Native JavaScript: one call sets the account, a global
 * stored-request config and OMID partner fields, then starts the SDK, and two others run a banner
 * or an instream video bid request and return the targeting keywords. The shared state is the
 * isInitialized flag, which only the SDK initialization callback sets, so initializePrebid must
 * succeed before either fetch call. Each bridge method settles its Promise on every path it takes.
 * It rejects with a code and a userInfo map on bad input or failure, and resolves with a map on
 * success. Options are read through private ReadableMap extensions that trim strings and fall back
 * to defaults.
 */
package com.selvirio

import android.content.Context
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import org.json.JSONObject
import org.prebid.mobile.BannerAdUnit
import org.prebid.mobile.BannerParameters
import org.prebid.mobile.InStreamVideoAdUnit
import org.prebid.mobile.PrebidMobile
import org.prebid.mobile.ResultCode
import org.prebid.mobile.Signals
import org.prebid.mobile.TargetingParams
import org.prebid.mobile.VideoParameters
import org.prebid.mobile.api.data.InitializationStatus

class PrebidModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  /**
   * Application context captured once at construction and handed to PrebidMobile.initializeSdk.
   */
  private val appContext: Context = reactContext.applicationContext

  @Volatile
  private var isInitialized: Boolean = false

  override fun getName(): String = NAME

  @ReactMethod
  fun initializePrebid(options: ReadableMap, promise: Promise) {
    // Keys are case-sensitive and differ between methods: "serverURL" here, "configID" for
    // banners, "configId" for video.
    val serverUrl = options.getNonEmptyString("serverURL")
    val accountId = options.getNonEmptyString("accountId")
    val storedRequestId = options.getNonEmptyString("storedRequestId")

    // All three values are checked before any SDK setter runs, so bad input leaves global Prebid
    // settings untouched.
    if (serverUrl == null || accountId == null || storedRequestId == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "Missing or empty parameters: serverURL, accountId, storedRequestId are required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "Missing or empty parameters", null, userInfo)
      return
    }

    // A throw from any setter rejects and returns before initializeSdk, but settings applied
    // before the throw stay in effect.
    try {
      // Configure Prebid before initializing the SDK
      PrebidMobile.setPrebidServerAccountId(accountId)

      // JSONObject.quote escapes and wraps the id, so an id of abc yields
      // {"ext":{"prebid":{"storedrequest":{"id":"abc"}}}}.
      val storedRequestJson =
              "{\"ext\":{\"prebid\":{\"storedrequest\":{\"id\":" + JSONObject.quote(storedRequestId) + "}}}}"
      TargetingParams.setGlobalOrtbConfig(storedRequestJson)
      TargetingParams.setOmidPartnerName("Google1")
      TargetingParams.setOmidPartnerVersion("3.30.3")
    } catch (throwable: Throwable) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "Failed to configure Prebid")
      }
      promise.reject("PREBID_CONFIG_ERROR", "Failed to configure Prebid", throwable, userInfo)
      return
    }

    // The flag changes only when this callback fires, so fetch calls made while initialization is
    // still pending reject with PREBID_NOT_INITIALIZED.
    PrebidMobile.initializeSdk(appContext, serverUrl) { status ->
      if (status == InitializationStatus.SUCCEEDED) {
        isInitialized = true

        val userInfo = Arguments.createMap().apply {
          putString("status", "true")
          putString("prebidStatus", status.name)
          putString("description", "SDK initialized successfully")
        }
        promise.resolve(userInfo)
      } else {
        isInitialized = false

        val userInfo = Arguments.createMap().apply {
          putString("status", "false")
          putString("prebidStatus", status.name)
          putString("description", "Prebid SDK initialization failed")
        }
        promise.reject("PREBID_INIT_FAILED", "Prebid SDK initialization failed", null, userInfo)
      }
    }
  }

  @ReactMethod
  fun fetchDemandForBanner(options: ReadableMap, promise: Promise) {
    if (!isInitialized) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "Prebid SDK is not initialized. Call initializePrebid first.")
      }
      promise.reject("PREBID_NOT_INITIALIZED", "Prebid SDK is not initialized", null, userInfo)
      return
    }

    val configId = options.getNonEmptyString("configID")
    val gpid = options.getNonEmptyString("gpid")

    if (configId == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "configID is required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "configID is required", null, userInfo)
      return
    }

    if (gpid == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "gpid is required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "gpid is required", null, userInfo)
      return
    }

    // Falls back to 320x50 when a dimension is absent, null, zero or negative, or when getInt
    // throws, for example on a string.
    val width = options.getPositiveIntOrDefault("width", 320)
    val height = options.getPositiveIntOrDefault("height", 50)

    val adUnit = BannerAdUnit(configId, width, height)

    // Optional validAdSizes: array of maps with width/height.
    val validAdSizes = if (options.hasKey("validAdSizes") && !options.isNull("validAdSizes")) {
      options.getArray("validAdSizes")
    } else {
      null
    }

    if (validAdSizes != null) {
      // Bad entries are skipped silently; [{width:300,height:250},{width:0,height:50},"x"] adds
      // only 300x250 as an extra size.
      for (index in 0 until validAdSizes.size()) {
        if (validAdSizes.getType(index) != ReadableType.Map) continue
        val sizeMap = validAdSizes.getMap(index) ?: continue
        if (!sizeMap.hasKey("width") || sizeMap.isNull("width")) continue
        if (!sizeMap.hasKey("height") || sizeMap.isNull("height")) continue

        // Default 0 makes any unreadable or non-positive dimension fail the check below, so no
        // size is added for it.
        val sizeWidth = sizeMap.getPositiveIntOrDefault("width", 0)
        val sizeHeight = sizeMap.getPositiveIntOrDefault("height", 0)
        if (sizeWidth > 0 && sizeHeight > 0) {
          adUnit.addAdditionalSize(sizeWidth, sizeHeight)
        }
      }
    }

    val params = BannerParameters()
    params.api = listOf(Signals.Api.MRAID_3, Signals.Api.OMID_1)
    adUnit.setBannerParameters(params)

    adUnit.setGpid(gpid)

    // Filled by fetchDemand with the winning targeting keys and read back in its callback.
    val targetingKeywords = HashMap<String, String?>()

    adUnit.fetchDemand(targetingKeywords) { resultCode ->
      if (resultCode == ResultCode.SUCCESS) {
        val userInfo = Arguments.createMap()
        // On success the promise resolves with the flat keyword map alone, without the status or
        // description fields used by every other response.
        for ((key, value) in targetingKeywords) {
          // Forward kv as-is (string map).
          userInfo.putString(key, value)
        }

        promise.resolve(userInfo)
      } else {
        val userInfo = Arguments.createMap().apply {
          putString("status", "false")
          putString("resultCode", resultCode.name)
          putString("description", "Demand fetch failed")
        }
        promise.reject("PREBID_DEMAND_FAILED", "Demand fetch failed", null, userInfo)
      }
    }
  }

  @ReactMethod
  fun fetchInstreamVideoTag(options: ReadableMap, promise: Promise) {
    if (!isInitialized) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "Prebid SDK is not initialized. Call initializePrebid first.")
      }
      promise.reject("PREBID_NOT_INITIALIZED", "Prebid SDK is not initialized", null, userInfo)
      return
    }

    // Video keys use camel-case "configId", and appId is also required here, although its value is
    // never passed to the SDK.
    val configId = options.getNonEmptyString("configId")
    val appId = options.getNonEmptyString("appId")
    val gpid = options.getNonEmptyString("gpid")

    if (configId == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "configId is required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "configId is required", null, userInfo)
      return
    }

    if (appId == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "appId is required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "appId is required", null, userInfo)
      return
    }

    if (gpid == null) {
      val userInfo = Arguments.createMap().apply {
        putString("status", "false")
        putString("description", "gpid is required")
      }
      promise.reject("PREBID_INVALID_ARGUMENTS", "gpid is required", null, userInfo)
      return
    }

    // Accepts numbers or numeric strings: "640" gives 640, while " 0 " or "12.5" fall back to the
    // default.
    val width = options.getPositiveIntFromStringOrNumber("width", 320)
    val height = options.getPositiveIntFromStringOrNumber("height", 480)

    val adUnit = InStreamVideoAdUnit(configId, width, height)

    // Video parameters are fixed: MP4 only, instream placement, autoplay with sound, VAST 2.0.
    val videoParams = VideoParameters(listOf("video/mp4")).apply {
      placement = Signals.Placement.InStream
      playbackMethod = listOf(Signals.PlaybackMethod.AutoPlaySoundOn)
      protocols = listOf(Signals.Protocols.VAST_2_0)
    }

    adUnit.setVideoParameters(videoParams)
    adUnit.setGpid(gpid)

    // Here keywords come from bidInfo rather than a caller-supplied map; blank keys and null
    // values are dropped before forwarding.
    adUnit.fetchDemand { bidInfo ->
      val kvMap = Arguments.createMap().apply {
        for ((key, value) in (bidInfo.targetingKeywords ?: emptyMap())) {
          if (!key.isNullOrBlank() && value != null) {
            putString(key, value)
          }
        }
      }
      // The map with result, resultCode and kv is only resolved on success; a failure rejects with
      // a separate map that carries no kv.
      val result = bidInfo.resultCode === ResultCode.SUCCESS
      val userInfo = Arguments.createMap().apply {
        putBoolean("result", result)
        putString("resultCode", bidInfo.resultCode.name)
        putMap("kv", kvMap)
      }

      if (result) {
        promise.resolve(userInfo)
      } else {
        val userInfo = Arguments.createMap().apply {
          putString("status", "false")
          putString("resultCode", bidInfo.resultCode.name)
          putString("description", "Demand fetch failed")
        }
        promise.reject("PREBID_DEMAND_FAILED", "Demand fetch failed", null, userInfo)
      }

      // Runs after the promise is settled, so each call creates and disposes its own ad unit.
      adUnit.destroy()
    }
  }

  /**
   * Returns the trimmed value, or null for a missing, null or whitespace-only entry; "  " gives
   * null, " id " gives "id".
   */
  private fun ReadableMap.getNonEmptyString(key: String): String? {
    if (!hasKey(key) || isNull(key)) return null

    return getString(key)?.trim()?.takeIf { it.isNotEmpty() }
  }

  /**
   * Any throw from getInt, such as on a string or a map, yields the default instead of a
   * rejection.
   */
  private fun ReadableMap.getPositiveIntOrDefault(key: String, defaultValue: Int): Int {
    if (!hasKey(key) || isNull(key)) return defaultValue

    return try {
      val value = getInt(key)
      if (value > 0) value else defaultValue
    } catch (throwable: Throwable) {
      defaultValue
    }
  }

  /**
   * String values are trimmed and parsed, numbers go through getInt, and every other type, such as
   * a boolean or a map, uses the default.
   */
  private fun ReadableMap.getPositiveIntFromStringOrNumber(key: String, defaultValue: Int): Int {
    if (!hasKey(key) || isNull(key)) return defaultValue

    return try {
      when (getType(key)) {
        ReadableType.String -> getString(key)?.trim()?.toIntOrNull()?.takeIf { it > 0 } ?: defaultValue
        ReadableType.Number -> {
          val value = getInt(key)
          if (value > 0) value else defaultValue
        }
        else -> defaultValue
      }
    } catch (throwable: Throwable) {
      defaultValue
    }
  }

  companion object {
    /**
     * The module name that JavaScript uses to look up this module among the native modules.
     */
    const val NAME: String = "Prebid"
  }
}
