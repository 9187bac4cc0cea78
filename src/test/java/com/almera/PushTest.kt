package com.almera

import android.app.NotificationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PushTest {
  private val host by lazy { Host() }

  /**
   * Only what this push printed, not earlier lines.
   */
  private fun push(data: String) = host.printedBy("push $data")

  @Test
  fun alertIsPostedOnTheWeatherChannelWithItsText() {
    assertEquals(listOf("notification weather_channel \"AlmeRa\" \"Rain will begin in about 15 minutes, continuing off and on over next half hour.\""),
        push("""{"locKey":"P_3_2","typ":"x","startMin":"15"}"""))
    // A locKey without a text shows the key itself.
    assertEquals(listOf("notification weather_channel \"AlmeRa\" \"NEW_KEY\""), push("""{"locKey":"NEW_KEY","typ":"x"}"""))
    assertEquals(listOf("notification weather_channel \"AlmeRa\" \"Lightning alert: Additional Lightning detected 50%+ closer\""),
        push("""{"locKey":"LG_C","typ":"x"}"""))
    // single(): all three pushes share the one channel.
    val channel = host.app.getSystemService(NotificationManager::class.java).notificationChannels.single()
    // 4 is NotificationManager.IMPORTANCE_HIGH.
    assertEquals("weather_channel AlmeRa 4", "${channel.id} ${channel.name} ${channel.importance}")
  }

  @Test
  fun tapOpensMainActivityWithTheDeeplinkThatTheAppStores() {
    push("""{"locKey":"TO_W","typ":"x"}""")
    host.play("tap")
    assertEquals("almera://AppStackNavigator/Weather-alerts-management/TO_W", host.activity!!.get().intent.dataString)
    assertEquals("NativeStorage.fetchStoredDeeplink resolved \"almera://AppStackNavigator/Weather-alerts-management/TO_W\"",
        host.js("NativeStorage.fetchStoredDeeplink()"))
  }

  @Test
  fun messagesWithoutTypOrDataPostNothing() {
    // Without typ, or with no data at all, nothing is posted and nothing prints.
    assertEquals(listOf<String>(), push("""{"locKey":"TO_W"}""") + push("{}"))
  }
}
