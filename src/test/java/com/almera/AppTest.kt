package com.almera

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import com.facebook.soloader.SoLoader
import net.sydalor.sdk.NativoSDK
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest {
  /**
   * Built on first use, inside the test, so each test starts from a new Host.
   */
  private val host by lazy { Host() }



  @Test
  fun appStartsWithItsModules() {
    val activity = host.start()
    assertTrue(host.app is MainApplication)
    assertTrue(SoLoader.isInitialized)
    assertEquals(activity, NativoSDK.getContext())
    // assertEquals on lists compares order, so registering the modules in another order fails
    // this.
    assertEquals(listOf("PipAndroid", "Comscore", "Lorvemex", "Prebid", "ComscoreBridge", "NielsenAppApiBridge",
        "NielsenEventTrackerBridge", "PALBridge", "NativeStorage"), host.modules.map { it.getName() })
  }

  @Test
  fun launchDeeplinkIsStoredFetchedAndCleared() {
    // The extra only goes on the launch intent here; the JS call below starts the activity, which
    // sees it.
    host.play("intent weatherAlertNotificationKey=almera://x/TO_W")
    assertEquals("NativeStorage.fetchStoredDeeplink resolved \"almera://x/TO_W\"", host.js("NativeStorage.fetchStoredDeeplink()"))
    host.play("NativeStorage.clearStoredDeeplink()")
    assertEquals("NativeStorage.fetchStoredDeeplink resolved null", host.js("NativeStorage.fetchStoredDeeplink()"))
  }

  @Test
  fun launchWithoutTheExtraStoresNothing() {
    host.start()
    assertFalse(host.app.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("weatherAlertNotificationKey"))
  }

  @Test
  fun defaultPreferencesComeInTheKeysOrder() {
    host.play("preferences b=2 c=3")
    // Values come back in the order of the keys asked, not the order written; "a" was never
    // written, so its place holds null.
    assertEquals("NativeStorage.getDefaultPreferences resolved [\"3\",null,\"2\"]",
        host.js("NativeStorage.getDefaultPreferences([\"c\",\"a\",\"b\"])"))
  }

  @Test
  fun configurationChangeIsBroadcast() {
    host.play("configuration +land")
    // single() fails if start or the change sends any other broadcast.
    val intent: Intent = shadowOf(host.app).broadcastIntents.single()
    assertEquals(MainActivity.ON_CONFIGURATION_CHANGE, intent.action)
    val config = intent.getParcelableExtra(MainActivity.NEW_CONFIG, Configuration::class.java)!!
    assertEquals(Configuration.ORIENTATION_LANDSCAPE, config.orientation)
  }
}
