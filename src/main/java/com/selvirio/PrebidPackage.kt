package com.selvirio

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class PrebidPackage : ReactPackage {
  /**
   * Each call creates a new PrebidModule for the given React context.
   */
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(PrebidModule(reactContext))
}
