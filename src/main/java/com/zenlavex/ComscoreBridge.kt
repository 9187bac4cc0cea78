/*
 * Bridges React Native calls to one comScore StreamingAnalytics instance that lives as long as
 * this module. sessionStart opens a playback session, and recordContentMetadata turns a JS map
 * into ContentMetadata, storing it along with the live flag. recordAdMetadata then builds
 * AdvertisementMetadata that points at that stored content. setContentMetadata and setAdMetadata
 * push the stored objects to the analytics instance, and the track methods send play, pause and
 * end events. recordContentMetadata must run before recordAdMetadata or setContentMetadata, and
 * recordAdMetadata before setAdMetadata, or those calls reject with "TRACK_ERROR".
 */
package com.zenlavex

import android.util.Log

import com.comscore.streaming.AdvertisementMetadata
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType

class ComscoreBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {
  private val streamingAnalytics: StreamingAnalytics
  private val TAG = "ComscoreBridge"
  private var contentMetadata: ContentMetadata? = null
  private var advertisementMetadata: AdvertisementMetadata? = null
  /**
   * Set by each recordContentMetadata call and read by both metadata builders, so ads take the
   * live or on-demand type of the most recently recorded content.
   */
  private var isLive: Boolean = false
  init {
    // Initialize the StreamingAnalytics instance
    streamingAnalytics = StreamingAnalytics()
  }

  /**
   * JavaScript looks up the native module by this string, so renaming it breaks every JS caller.
   */
  override fun getName(): String {
    return "ComscoreBridge"
  }
  @ReactMethod
  fun sessionStart(promise: Promise) {
    try {
      streamingAnalytics.createPlaybackSession()
      Log.d(TAG, "Session started.")
      promise.resolve("Session started with metadata set.")
    } catch (e: Exception) {
      Log.e(TAG, "Error starting session", e)
      promise.reject("TRACK_ERROR", "Error starting session", e)
    }
  }

  @ReactMethod
  fun recordContentMetadata(metadata: ReadableMap, promise: Promise) {
    try {
      Log.d(TAG, "Recording content with metadata: $metadata")
      // A missing or null "ns_st_ct" reads as "*null", which never equals "vc13", so such content
      // counts as on demand.
      isLive = getStringFromMap(metadata, "ns_st_ct") == "vc13"
      val contentLength = getLongFromMap(metadata, "ns_st_cl")

      // The threshold is 10 * 60 * 1000 = 600000. A non-live length of 300000 gives 111, 600000
      // gives 112, and a missing length reads as 0, which gives 111.
      contentMetadata = ContentMetadata.Builder()
        // 113: live, 111: short-form on demand (under ten minutes), 112: long-form on demand
        .mediaType(
          if (isLive) 113
          else if (contentLength < 10 * 60 * 1000) 111
          else 112
        )
        
        .uniqueId(getStringFromMap(metadata, "ns_st_ci"))
        .length(getLongFromMap(metadata, "ns_st_cl"))
        .dictionaryClassificationC3(getStringFromMap(metadata, "c3"))
        .dictionaryClassificationC4(getStringFromMap(metadata, "c4"))
        .dictionaryClassificationC6("*null")
        .stationTitle(getStringFromMap(metadata, "ns_st_st"))
        .publisherName(getStringFromMap(metadata, "ns_st_pu"))
        .programTitle(getStringFromMap(metadata, "ns_st_pr"))
        .episodeTitle(getStringFromMap(metadata, "ns_st_ep"))
        .genreName(getStringFromMap(metadata, "ns_st_ge"))
        .episodeSeasonNumber(getStringFromMap(metadata, "ns_st_sn"))
        .episodeNumber(getStringFromMap(metadata, "ns_st_en"))
        .build()

      // This label goes on the analytics configuration rather than the content metadata. A missing
      // key sends "*null".
      streamingAnalytics.getConfiguration().setLabel("cs_ucfr", getStringFromMap(metadata, "cs_ucfr"))
      Log.d(TAG, "Content recorded with metadata set.")
      promise.resolve("Content recorded with metadata set.")
    } catch (e: Exception) {
      Log.e(TAG, "Error recording content", e)
      promise.reject("TRACK_ERROR", "Error recording content", e)
    }
  }

  @ReactMethod
  fun recordAdMetadata(metadata: ReadableMap, promise: Promise) {
    try {
      Log.d(TAG, "Recording ad with metadata: $metadata")
      // The local copy lets Kotlin smart-cast the mutable property to non-null for the builder
      // below.
      val contentMetadata = this.contentMetadata
      if (contentMetadata == null) {
        Log.e(TAG, "Error: contentMetadata instance is null. Call sessionStart first.")
        promise.reject("TRACK_ERROR", "contentMetadata instance is null. Call sessionStart first.")
        return
      }
      // A missing, null or non-numeric "length" becomes 0 through getLongFromMap.
      val length = getLongFromMap(metadata, "length")
      // 221 for ads in live content, 211 otherwise
      val adType =
        if (isLive) 221
        else 211

      // The ad is tied to whichever content object was stored when this call ran. Storing new
      // content afterwards does not rebuild this object, so recordAdMetadata must be called again.
      advertisementMetadata = AdvertisementMetadata.Builder()
        .mediaType(adType)
        .relatedContentMetadata(contentMetadata)
        .length(length)
        .build()
      Log.d(TAG, "Ad recorded with metadata set.")
      promise.resolve("Ad recorded with metadata set.")
    } catch (e: Exception) {
      Log.e(TAG, "Error recording ad", e)
      promise.reject("TRACK_ERROR", "Error recording ad", e)
    }
  }

  @ReactMethod
  fun setContentMetadata(promise: Promise) {
    try {
      val contentMetadata = this.contentMetadata
      if (contentMetadata == null) {
        Log.e(TAG, "Error: contentMetadata instance is null. Call sessionStart first.")
        promise.reject("TRACK_ERROR", "contentMetadata instance is null. Call sessionStart first.")
        return
      }
      // Passes the stored content object to setMetadata. Calling this after setAdMetadata hands
      // content metadata back to the analytics instance.
      streamingAnalytics.setMetadata(contentMetadata)
      Log.d(TAG, "Playback started event sent.")
      promise.resolve("Playback started event sent.")
    } catch (e: Exception) {
      Log.e(TAG, "Error tracking video playback", e)
      promise.reject("TRACK_ERROR", "Error tracking video playback", e)
    }
  }


  @ReactMethod
  fun setAdMetadata(promise: Promise) {
    try {
      val advertisementMetadata = this.advertisementMetadata
      if (advertisementMetadata == null) {
        Log.e(TAG, "Error: contentMetadata instance is null. Call sessionStart first.")
        promise.reject("TRACK_ERROR", "contentMetadata instance is null. Call sessionStart first.")
        return
      }
      // Rejects above unless recordAdMetadata has already stored an ad object.
      streamingAnalytics.setMetadata(advertisementMetadata)
      Log.d(TAG, "Playback started event sent.")
      promise.resolve("Playback started event sent.")
    } catch (e: Exception) {
      Log.e(TAG, "Error tracking video playback", e)
      promise.reject("TRACK_ERROR", "Error tracking video playback", e)
    }
  }

  @ReactMethod
  fun trackVideoPlayback(promise: Promise) {
    try {
      // The play event goes to the single shared instance, so it applies to whichever metadata was
      // last set.
      streamingAnalytics.notifyPlay()
      Log.d(TAG, "Playback started event sent.")
      promise.resolve("Playback started event sent.")
    } catch (e: Exception) {
      Log.e(TAG, "Error tracking video playback", e)
      promise.reject("TRACK_ERROR", "Error tracking video playback", e)
    }
  }

  @ReactMethod
  fun trackVideoEnd(promise: Promise) {
    try {
      streamingAnalytics.notifyEnd()
      Log.d(TAG, "Playback ended event sent.")
      promise.resolve("Playback ended event sent.")
    } catch (e: Exception) {
      Log.e(TAG, "Error tracking video playback", e)
      promise.reject("TRACK_ERROR", "Error tracking video playback", e)
    }
  }

  @ReactMethod
  fun trackVideoPause(promise: Promise) {
    try {
      streamingAnalytics.notifyPause()
      Log.d(TAG, "Playback paused event sent.")
      promise.resolve("Playback paused event sent.")
    } catch (e: Exception) {
      Log.e(TAG, "Error tracking video pause", e)
      promise.reject("TRACK_ERROR", "Error tracking video pause", e)
    }
  }

  // Helper function to safely extract String values
  fun getStringFromMap(map: ReadableMap, key: String): String {
    // Missing keys, JSON null and a null string all collapse to the same "*null" text that C6 is
    // given explicitly.
    return if (map.hasKey(key) && !map.isNull(key)) map.getString(key) ?: "*null" else "*null"
  }

  // Helper function to safely extract Long values
  fun getLongFromMap(map: ReadableMap, key: String): Long {
    // Missing and null keys give 0, which recordContentMetadata treats as short-form on demand.
    if (!map.hasKey(key) || map.isNull(key)) return 0L

    // JS numbers arrive as doubles and toLong truncates toward zero, so 1234.9 gives 1234. A
    // string such as "1500.5" is parsed first and gives 1500, while an unparseable string or any
    // other type gives 0.
    return when (map.getType(key)) {
      ReadableType.Number -> map.getDouble(key).toLong() // Convert Double to Long
      ReadableType.String -> map.getString(key)?.toDoubleOrNull()?.toLong() ?: 0L
      else -> 0L
    }
  }

}
