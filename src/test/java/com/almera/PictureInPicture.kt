package com.almera

import android.app.Activity
import android.app.PictureInPictureParams
import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.JavaScriptBridge
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivity

/**
 * The system's part of picture-in-picture, which Robolectric leaves out (robolectric.properties names
 * this shadow): keeps the params an activity entered with and tells it of each mode change.
 */
@Implements(Activity::class)
class PictureInPicture : ShadowActivity() {
  var params: PictureInPictureParams? = null
  private var mode = false

  @Implementation
  override fun enterPictureInPictureMode(params: PictureInPictureParams): Boolean {
    // Kept so "pip button N" can find the actions by request code.
    this.params = params
    JavaScriptBridge.print("picture-in-picture ${params.aspectRatio} actions " +
        params.actions.map { realActivity.resources.getResourceEntryName(it.icon.resId) })
    // The mode is set at once; only the activity's callback waits for the main looper.
    change(true)
    return true
  }

  @Implementation
  override fun isInPictureInPictureMode() = mode

  fun change(inPictureInPicture: Boolean) {
    mode = inPictureInPicture
    // Posted, so the activity hears of the change only once the main looper is idled.
    Handler(Looper.getMainLooper()).post {
      realActivity.onPictureInPictureModeChanged(inPictureInPicture, realActivity.resources.configuration)
    }
  }
}
