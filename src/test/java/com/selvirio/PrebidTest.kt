package com.selvirio

import com.almera.Host
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Each test drives the Prebid module through JavaScript-style calls and checks the text that the
 * promise printed.
 */
@RunWith(RobolectricTestRunner::class)
class PrebidTest {
  private val host by lazy { Host() }



  /**
   * A valid server URL and account by default; tests override one field to make initialization
   * fail.
   */
  private fun init(url: String = "https://prebid.example/openrtb2/auction", account: String = "acct") =
      host.js("Prebid.initializePrebid({\"serverURL\":\"$url\",\"accountId\":\"$account\",\"storedRequestId\":\"req\"})")

  @Test
  fun initializationResolvesSucceeded() {
    assertTrue(init().startsWith("Prebid.initializePrebid resolved {\"status\":\"true\",\"prebidStatus\":\"SUCCEEDED\""))
  }

  @Test
  fun blankFieldsAndBadServerUrlsReject_andAFailedReinitializationBlocksFetches() {
    // An account of spaces counts as blank, which gives a different code from a bad URL.
    assertTrue(init(account = "  ").startsWith("Prebid.initializePrebid rejected PREBID_INVALID_ARGUMENTS"))
    // A non-http scheme fails initialization instead of failing argument checks.
    assertTrue(init(url = "ftp://prebid.example").startsWith("Prebid.initializePrebid rejected PREBID_INIT_FAILED"))
    init()
    // A failed initialization after a good one leaves the module uninitialized.
    init(url = "not a url")
    assertTrue(host.js("Prebid.fetchDemandForBanner({\"configID\":\"b\",\"gpid\":\"g\"})").contains("PREBID_NOT_INITIALIZED"))
  }

  @Test
  fun bannerDemandNeedsInitializationThenResolvesTheAdUnitsKeywords() {
    assertTrue(host.js("Prebid.fetchDemandForBanner({\"configID\":\"b\",\"gpid\":\"g\"})").contains("PREBID_NOT_INITIALIZED"))
    init()
    // hb_size follows width and height, not validAdSizes, and a zero-width entry in that list
    // doesn't reject.
    val answer = host.js("Prebid.fetchDemandForBanner({\"configID\":\"b\",\"gpid\":\"g\",\"width\":300,\"height\":250," +
        "\"validAdSizes\":[{\"width\":728,\"height\":90},{\"width\":0,\"height\":90}]})")
    assertTrue(answer, answer.startsWith("Prebid.fetchDemandForBanner resolved {") && answer.contains("\"hb_size\":\"300x250\""))
  }

  @Test
  fun missingIdsRejectAndBadSizesFallBack() {
    init()
    assertTrue(host.js("Prebid.fetchDemandForBanner({\"configID\":\"b\"})").contains("rejected PREBID_INVALID_ARGUMENTS gpid is required"))
    assertTrue(host.js("Prebid.fetchDemandForBanner({\"gpid\":\"g\"})").contains("rejected PREBID_INVALID_ARGUMENTS configID is required"))
    // The video call spells the key configId, not configID, and also needs appId.
    assertTrue(host.js("Prebid.fetchInstreamVideoTag({\"configId\":\"v\",\"gpid\":\"g\"})").contains("rejected PREBID_INVALID_ARGUMENTS appId is required"))
    // A non-numeric width and a negative height both fall back to the 320x50 default.
    assertTrue(host.js("Prebid.fetchDemandForBanner({\"configID\":\"b\",\"gpid\":\"g\",\"width\":\"wide\",\"height\":-5})").contains("\"hb_size\":\"320x50\""))
  }

  @Test
  fun videoTagTakesNumericStringsAsSizes() {
    init()
    val answer = host.js("Prebid.fetchInstreamVideoTag({\"configId\":\"v\",\"appId\":\"a\",\"gpid\":\"g\",\"width\":\" 640 \",\"height\":\"tall\"})")
    // " 640 " is trimmed and read as 640, while "tall" falls back to a height of 480.
    assertTrue(answer, answer.startsWith("Prebid.fetchInstreamVideoTag resolved {\"result\":true,\"resultCode\":\"SUCCESS\",\"kv\":{\"hb_size\":\"640x480\""))
  }
}
