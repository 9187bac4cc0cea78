package com.norreren

import com.almera.Host
import com.comscore.Analytics
import com.comscore.Configuration
import com.comscore.streaming.AdvertisementMetadata
import com.comscore.streaming.ContentMetadata
import com.comscore.streaming.StreamingAnalytics
import com.facebook.react.bridge.JavaScriptBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ComscoreTest {
  private val host by lazy { Host() }
  private val printed get() = JavaScriptBridge.printed

  @Before
  fun clear() {
    // Analytics is process-wide; start each test before any Comscore start, as an app's launch is
    Analytics::class.java.getDeclaredField("config").apply { isAccessible = true }.set(null, Configuration())
  }

  /**
   * Null until a start adds the publisher configuration.
   */
  private fun labels() = Analytics.getConfiguration().getPublisherConfiguration("YOUR_PUBLISHER_ID")?.persistentLabels

  private fun streaming() = host.modules.first { it.getName() == "ComscoreBridge" }.let { module ->
    module.javaClass.getDeclaredField("streamingAnalytics").apply { isAccessible = true }.get(module) as StreamingAnalytics
  }

  @Test
  fun startAddsThePublisherWithItsLabelsAndUpdatesChangeThem() {
    host.play("Comscore.updateComscoreLabels(\"u0\", \"f0\")")
    // An update before start adds nothing.
    assertNull(labels())
    host.play("Comscore.startComscore(\"u1\", \"*null\")")
    assertEquals("Comscore.startComscore resolved \"u1\"", printed.last())
    assertEquals(host.app, Analytics.startedWith)
    val fp = mapOf("cs_fpdm" to "*null", "cs_fpdt" to "*null")
    assertEquals(fp + mapOf("cs_ucfr" to "u1", "cs_fpid" to "*null", "cs_fpit" to "*null"), labels())
    // Giving a first-party id sets cs_fpit to "c"; at start both id and type are "*null".
    host.play("Comscore.updateComscoreLabels(\"u2\", \"f2\")")
    assertEquals(fp + mapOf("cs_ucfr" to "u2", "cs_fpid" to "f2", "cs_fpit" to "c"), labels())
  }

  @Test
  fun streamingCallsSetTheSessionsMetadataLabelsAndPlayState() {
    listOf("sessionStart()", "recordContentMetadata({\"ns_st_ci\":\"v1\",\"ns_st_cl\":90000,\"cs_ucfr\":\"1\"})",
        "recordAdMetadata({\"length\":30000})", "setContentMetadata()", "trackVideoPlayback()", "setAdMetadata()",
        "trackVideoPause()", "trackVideoEnd()").forEach { host.play("ComscoreBridge.$it") }
    // All eight calls resolve.
    assertEquals(8, printed.count { " resolved " in it })
    val sa = streaming()
    // One session, last state "ended", and the cs_ucfr from the content metadata becomes the
    // streaming configuration's label.
    assertEquals(listOf(1, "ended", mapOf("cs_ucfr" to "1")), listOf(sa.sessions, sa.state, sa.getConfiguration().labels))
    val ad = (sa.metadata as AdvertisementMetadata).values
    // The ad is type 211 with its 30000 ms length, and it carries the content as related content:
    // type 111, id v1, 90000 ms.
    assertEquals(211 to 30000L, ad["mediaType"] to ad["length"])
    assertEquals(mapOf("mediaType" to 111, "uniqueId" to "v1", "length" to 90000L),
        (ad["relatedContent"] as ContentMetadata).values.filterValues { it != "*null" })
  }

  @Test
  fun mediaTypesFollowLiveAndLengthAndAdCallsWaitForContent() {
    listOf("recordAdMetadata({})", "setContentMetadata()", "setAdMetadata()").forEach { host.play("ComscoreBridge.$it") }
    // Ad calls before any content metadata are rejected with TRACK_ERROR.
    assertEquals(3, printed.count { " rejected TRACK_ERROR " in it })
    val types = listOf("{\"ns_st_cl\":599999}", "{\"ns_st_cl\":\"600000\"}", "{\"ns_st_ct\":\"vc13\"}").map {
      host.play("ComscoreBridge.recordContentMetadata($it)")
      host.play("ComscoreBridge.recordAdMetadata({})")
      host.play("ComscoreBridge.setAdMetadata()")
      (streaming().metadata as AdvertisementMetadata).values.let { ad ->
        listOf((ad["relatedContent"] as ContentMetadata).values["mediaType"], ad["mediaType"])
      }
    }
    // Length 599999 ms gives 111 and "600000", a string, gives 112. A "vc13" content type gives
    // 113 and switches the ad to 221.
    assertEquals(listOf(listOf(111, 211), listOf(112, 211), listOf(113, 221)), types)
  }
}
