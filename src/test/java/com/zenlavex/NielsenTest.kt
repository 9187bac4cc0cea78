package com.zenlavex

import com.almera.Host
import com.nielsen.app.sdk.AppSdk
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NielsenTest {
  private val host by lazy { Host() }

  /** Plays the calls on [module] and returns the device events that they emitted. */
  private fun events(module: String, vararg calls: String): List<String> {
    return host.printedBy(*calls.map { "$module.$it" }.toTypedArray()).filter { it.startsWith("emit ") }
  }

  /** The level that the last setDebug gave the SDK. */
  private fun debug() = AppSdk::class.java.superclass.getDeclaredField("debug").apply { isAccessible = true }.get(null)

  /**
   * single() fails unless exactly one event (EVENT_INIT) was emitted; its JSON payload carries the
   * instance id.
   */
  private fun create(module: String): String =
      JSONObject(events(module, "createInstance({\"appid\":\"P1\"})").single().substringAfter("\"EVENT_INIT\" ")).getString("id")

  @Test
  fun appApiCallsReachTheInstanceByItsIdAndGettersEmit() {
    val id = create("NielsenAppApiBridge")
    val bridge = host.modules.first { it.getName() == "NielsenAppApiBridge" } as NielsenAppApiBridge
    val sdk = bridge.getInstance(id)!!
    events("NielsenAppApiBridge", "play(\$id, {\"channelName\":\"news\"})", "loadMetadata(\$id, {\"type\":\"content\",\"length\":3600,\"live\":false})",
        "sendID3(\$id, \"id3-tag\")", "setPlayheadPosition(\$id, 12.9)", "stop(\$id)", "updateOTT(\$id, {\"ottStatus\":\"1\"})",
        "suspend(\$id)", "appInBackground(\$id)", "appInForeground(\$id)", "appDisableApi(\$id, true)", "end(\$id)", "staticEnd(\$id)",
        "setDebug(\"D\")")
    // Only the last setDebug counts: "D" is stored as the char 'D'.
    assertEquals('D', debug())
    // The playhead of 12.9 is stored as 12. background is false because appInForeground came after
    // appInBackground.
    assertEquals("{channel={\"channelName\":\"news\"}, playing=false, metadata={\"type\":\"content\",\"length\":3600,\"live\":false}, id3=id3-tag, " +
        "playhead=12, ott={\"ottStatus\":\"1\"}, suspended=true, background=false, disabled=true, ended=true, staticEnded=true}",
        sdk.state.toString())
    val emitted = events("NielsenAppApiBridge", "userOptOutURLString(\$id)", "getOptOutStatus(\$id)", "getNielsenId(\$id)",
        "getDemographicId(\$id)", "getAppDisable(\$id)", "getMeterVersion(\$id)")
    // The ids and opt-out URL are read back from the SDK, so only their event shape is fixed.
    assertEquals(listOf("emit \"EVENT_OPTOUT_URL\" {\"optouturl\":\"${sdk.userOptOutURLString()}\"}",
        "emit \"EVENT_OPTOUT_STATUS\" {\"user_optout\":\"false\"}", "emit \"EVENT_NIELSEN_ID\" {\"nielsen_id\":\"${sdk.nielsenId}\"}",
        "emit \"EVENT_DEMOGRAPHIC_ID\" {\"demographic_id\":\"${sdk.demographicId}\"}", "emit \"EVENT_APP_DISABLE\" {\"app_disable\":\"true\"}",
        "emit \"EVENT_METER_VERSION\" {\"meter_version\":\"stand-in 1.0\"}"), emitted)
    host.play("NielsenAppApiBridge.removeInstance(\"$id\")")
    // removeInstance both closes the SDK and forgets its id.
    assertEquals(listOf(true, null), listOf(sdk.state["closed"], bridge.getInstance(id)))
  }

  @Test
  fun aConfigWithoutAppidCreatesNothingAndUnknownIdsDoNothing() {
    // Without an appid nothing is created, and calls on an unknown id emit nothing and don't
    // throw.
    assertEquals(listOf<String>(), events("NielsenAppApiBridge", "createInstance({\"sfcode\":\"dcr\"})",
        "getNielsenId(\"1\")", "play(\"1\", {})", "removeInstance(\"1\")"))
    assertEquals(listOf<String>(), events("NielsenEventTrackerBridge", "createInstance({})", "getOptOutStatus(\"1\")"))
  }

  @Test
  fun eventTrackerTracksEventsByItsIdAndIsFreed() {
    val id = create("NielsenEventTrackerBridge")
    val bridge = host.modules.first { it.getName() == "NielsenEventTrackerBridge" } as NielsenEventTrackerBridge
    val tracker = bridge.getInstance(id)!!
    // The null inside tags is kept as it is in the recorded event.
    val emitted = events("NielsenEventTrackerBridge", "trackEvent(\$id, {\"event\":\"playhead\",\"position\":5,\"tags\":[\"a\",null]})",
        "setDebug(\"I\")", "appDisableApi(\$id, true)", "getAppDisable(\$id)", "getNielsenId(\$id)", "free(\$id)", "getNielsenId(\$id)")
    assertEquals("{events=[{\"event\":\"playhead\",\"position\":5,\"tags\":[\"a\",null]}], disabled=true, closed=true}", tracker.state.toString())
    // The getNielsenId after free emits nothing, so only one EVENT_NIELSEN_ID appears.
    assertEquals(listOf("emit \"EVENT_APP_DISABLE\" {\"app_disable\":\"true\"}",
        "emit \"EVENT_NIELSEN_ID\" {\"nielsen_id\":\"${tracker.nielsenId}\"}"), emitted)
    assertNull(bridge.getInstance(id))
    // setDebug on the tracker bridge sets the same static level as the app bridge.
    assertEquals('I', debug())
  }
}
