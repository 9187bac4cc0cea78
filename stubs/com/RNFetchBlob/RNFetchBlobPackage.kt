// Stand-in for react-native-blob-util's package: its module needs React Native's runtime, so this
// package creates none.
package com.RNFetchBlob

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext

class RNFetchBlobPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext) = emptyList<Nothing>()
}
