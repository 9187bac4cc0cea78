package com.almera

import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import com.alvavel.PipAndroidModule
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import net.sydalor.sdk.NativoSDK

class MainActivity : ReactActivity() {

  companion object {
    const val ON_CONFIGURATION_CHANGE = "onConfigurationChange"
    const val NEW_CONFIG = "newConfig"

  }

  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "AlmeRa"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flags [fabricEnabled]
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)

  override fun onCreate(savedInstanceState: Bundle?) {
    // Passing null instead of savedInstanceState discards restored state, so screens are rebuilt
    // fresh rather than restored by the framework after process recreation.
    super.onCreate(null)
    // Initialize Nativo SDK
    NativoSDK.init(this)
    // Only the launch intent is inspected; intents delivered later to a running activity are not
    // handled here.
    handleIntent(intent)
  }






  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Rebroadcasts every configuration change so receivers listening for this action can react;
    // the Configuration is attached under NEW_CONFIG.
    val intent = Intent(ON_CONFIGURATION_CHANGE)
    intent.putExtra(NEW_CONFIG, newConfig)
    sendBroadcast(intent)
  }

  override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    PipAndroidModule.pipModeChanged(isInPictureInPictureMode)
  }



  private fun handleIntent(intent: Intent?) {
    if (intent != null) {
      // A notification id is stored only when the extra is present; an existing stored value is
      // otherwise left untouched.
      if (intent.hasExtra("weatherAlertNotificationKey")
      ) {
        val notificationId =
          intent.getStringExtra("weatherAlertNotificationKey")

        val sharedPreferences = this.getSharedPreferences("MyPrefs", MODE_PRIVATE)

        val editor = sharedPreferences.edit()

        editor.putString("weatherAlertNotificationKey", notificationId)
        // apply writes asynchronously, so a read immediately after may still race with the disk
        // write.
        editor.apply()
      }
    }
  }
}
