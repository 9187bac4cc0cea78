// Stand-in for react-native-background-timer's package: its module needs React Native's runtime, so
// this package creates none.
package com.ocetnik.timer

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class BackgroundTimerPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
