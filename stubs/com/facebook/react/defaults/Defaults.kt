// Stand-in for React Native's default host classes (com.facebook.react.defaults).
package com.facebook.react.defaults

import android.app.Application
import android.content.Context
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost

abstract class DefaultReactNativeHost(application: Application) : ReactNativeHost(application) {
  protected open val isNewArchEnabled: Boolean = false
  protected open val isHermesEnabled: Boolean? = true
}

object DefaultReactHost {
  /**
   * Returns a host that does nothing; React Native's builds a working host from the given one.
   */
  @JvmStatic
  fun getDefaultReactHost(context: Context, reactNativeHost: ReactNativeHost): ReactHost = object : ReactHost {}
}

object DefaultNewArchitectureEntryPoint {
  @JvmStatic val fabricEnabled: Boolean = false
}

open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean = false) :
    ReactActivityDelegate(activity, mainComponentName)
