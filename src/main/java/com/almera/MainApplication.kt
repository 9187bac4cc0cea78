/*
 * Sets up the React Native host and app-wide startup for this application. The host takes the
 * autolinked package list and appends three packages registered by hand. It loads the JS entry
 * module "index", turns developer support and the new architecture off, and turns Hermes on.
 * onCreate initializes SoLoader and then Google Mobile Ads. registerReceiver is overridden so that
 * receivers registered through this context on Android 13 and later are not exported.
 */
package com.almera

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import com.RNFetchBlob.RNFetchBlobPackage
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.InitializationStatus
import com.ocetnik.timer.BackgroundTimerPackage

class MainApplication : Application(), ReactApplication {

  override val reactNativeHost: ReactNativeHost =
        object : DefaultReactNativeHost(this) {
          override fun getPackages(): List<ReactPackage> =
              PackageList(this).packages.apply {
              add(NativeStoragePackage())

              
              add(RNFetchBlobPackage())
              
              add(BackgroundTimerPackage())
              }

          override fun getJSMainModuleName(): String = "index"

          override val useDeveloperSupport: Boolean
            get() = false

          override val isNewArchEnabled: Boolean = false
          override val isHermesEnabled: Boolean = true
        }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)

  override fun onCreate() {
    super.onCreate()
    // This runs before the ads initialization, so native libraries are loadable for the rest of
    // startup.
    SoLoader.init(this, OpenSourceMergedSoMapping)

    initializeMobileAds()
  }

  override fun registerReceiver(receiver: BroadcastReceiver?, filter: IntentFilter?): Intent? {
    // Only API 33 and later receive the RECEIVER_NOT_EXPORTED flag. Older levels use the
    // two-argument overload.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      super.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
    } else {
      super.registerReceiver(receiver, filter)
    }
  }

  private fun initializeMobileAds() {
    // The completion callback ignores the initialization status.
    MobileAds.initialize(this) { initializationStatus: InitializationStatus? -> }
  }
}
