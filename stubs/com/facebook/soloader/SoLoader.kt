// Stand-in for SoLoader: React Native's native libraries can't load on the JVM, so it only records
// that it was initialized.
package com.facebook.soloader

import android.content.Context

object SoLoader {
  @JvmStatic var isInitialized = false
    private set

  @JvmStatic
  fun init(context: Context, soMapping: Any?) {
    isInitialized = true
  }
}
