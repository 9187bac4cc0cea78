// Stand-in for React Native's host types (com.facebook.react): the real runtime is native code that
// can't load on the JVM. The host creates every package's modules when the activity starts.
package com.facebook.react

import android.app.Activity
import android.app.Application
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

interface ReactHost

interface ReactApplication {
  val reactNativeHost: ReactNativeHost
  val reactHost: ReactHost?
}

interface ReactPackage {
  fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
}

abstract class ReactNativeHost(val application: Application) {
  var currentReactContext: ReactApplicationContext? = null
    private set
  var nativeModules: List<NativeModule> = emptyList()
    private set

  protected abstract fun getPackages(): List<ReactPackage>
  protected open fun getJSMainModuleName(): String = "index.android"
  abstract val useDeveloperSupport: Boolean

  /** As React Native does at start: one context, every package's modules, each initialized. */
  fun start(activity: Activity) {
    val context = ReactApplicationContext(application).also { it.currentActivity = activity }
    currentReactContext = context
    nativeModules = getPackages().flatMap { it.createNativeModules(context) }
    nativeModules.forEach { it.initialize() }
  }
}
