package com.almera

import com.facebook.react.bridge.JavaScriptBridge
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The README's start: plays the script named by -Dscript (the example by default). */
@RunWith(RobolectricTestRunner::class)
class StartScript {
  @Test
  fun playsTheScript() {
    val host = Host()
    // Relative to the working directory; -Dscript picks another file.
    File(System.getProperty("script") ?: "examples/start.script").readLines().forEach {
      // Echoing played lines with "> " makes the output read as a transcript; skipped lines still
      // go to play, which ignores them.
      if (it.isNotBlank() && !it.startsWith("#")) JavaScriptBridge.print("> $it")
      host.play(it)
    }
    assertTrue(host.modules.isNotEmpty())
  }
}
