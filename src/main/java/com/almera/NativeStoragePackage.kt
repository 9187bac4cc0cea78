package com.almera

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class NativeStoragePackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = listOf(NativeStorageModule(reactContext))
}
