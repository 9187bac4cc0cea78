/*
 * Lets JavaScript start the Lorvemex SDK through a call to initialize with an app id. Setup has
 * two stages: first Settings.with builds settings, then the SDK initializes with a completion
 * callback. A failure at either stage is only printed. Nothing is returned to JavaScript.
 */
package com.evriria

import com.lorvemex.android.sdk.Completion
import com.lorvemex.android.sdk.Lorvemex
import com.lorvemex.android.sdk.Error
import com.lorvemex.android.sdk.Result
import com.lorvemex.android.sdk.Settings
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge module that lets JavaScript start the Lorvemex SDK with an app id.
 */
class LorvemexModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName(): String {
    return NAME
  }

  @ReactMethod
  fun initialize(appId: String) {
    // If building the settings fails, Lorvemex.initialize is never called.
    when (val result = Settings.with(appId)) {
      is Result.Success  -> {
        val settings = result.value
        Lorvemex.initialize(settings, object : Completion<Result<Lorvemex, Error>> {
          // The outcome is reported only through println, so JavaScript cannot tell whether
          // initialization succeeded.
          override fun done(result: Result<Lorvemex, Error>) {
            when (result) {
              is Result.Success<Lorvemex> -> println("Successfully initialized Lorvemex SDK")
              is Result.Failure<Error> -> println("Failed to initialize Lorvemex SDK: ${result.error}")
            }
          }
        })
      }
      is Result.Failure<Error> -> println("Failed to create Lorvemex Settings: ${result.error}")
    }
  }

  companion object {
    const val NAME = "Lorvemex"
  }
}
