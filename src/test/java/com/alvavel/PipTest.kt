package com.alvavel

import com.almera.Host
import com.almera.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PipTest {
  private val host by lazy { Host() }

  /**
   * Starting first keeps the start line out of the returned lines.
   */
  private fun play(vararg lines: String): List<String> {
    host.start()
    return host.printedBy(*lines)
  }

  @Test
  fun enterPipModeShowsTheActionsAtTheRatioWhenAllowed() {
    assertEquals(listOf("picture-in-picture 16/9 actions [full_screen, play_pause, sound_on_off]", "emit \"PIP_MODE_CHANGE\" true"),
        play("pip allow", "PipAndroid.enterPipMode(16, 9, true, true)"))
    assertTrue(host.activity!!.get().isInPictureInPictureMode)
  }

  @Test
  fun sizesOfZeroOrLessFallBackTo380By214AndEachCallSetsItsRatio() { // 190/107 is 380:214 reduced
    // 0 and -1 are zero or less, so the first call uses 380 by 214 (190/107); emits are filtered
    // out.
    assertEquals(listOf("picture-in-picture 190/107 actions [full_screen, play_pause, sound_on_off]",
        "picture-in-picture 4/3 actions [full_screen, play_pause, sound_on_off]"),
        play("PipAndroid.enterPipMode(0, -1, true, true)", "pip leave", "PipAndroid.enterPipMode(4, 3, true, true)")
            .filter { it.startsWith("picture-in-picture") })
  }

  @Test
  fun deniedOpInvokesOnDeniedOnly() {
    // Denied: no picture-in-picture line and no emit, only callback 5.
    assertEquals(listOf("PipAndroid.enterPipMode callback 5 invoked "), play("pip deny", "PipAndroid.enterPipMode(16, 9, true, true)"))
    assertFalse(host.activity!!.get().isInPictureInPictureMode)
  }

  @Test
  fun buttonsTogglePlayAndSoundAndFullScreenBringsTheActivityBack() {
    // Buttons 1, 2 and 3 are the actions' request codes, in the order full_screen, play_pause,
    // sound_on_off prints them.
    play("PipAndroid.enterPipMode(16, 9, true, false)", "pip button 1")
    assertEquals("play", GlobalVars.videoAction)
    play("pip button 2")
    assertEquals("soundOff", GlobalVars.videoAction)
    play("pip button 3")
    // Button 3 starts MainActivity again.
    assertEquals(MainActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
  }

  @Test
  fun leavingEmitsTheModeAndReportsTheStatesToOnExit() {
    // takeLast(3) drops the entering lines. Button 2 turned the sound off, so soundPlaying is
    // false in what callback 4 receives.
    assertEquals(listOf("emit \"PIP_MODE_CHANGE\" false",
        "PipAndroid.enterPipMode callback 4 invoked \"{ \\\"soundPlaying\\\": false , \\\"videoPlaying\\\": true , \\\"forceFullscreen\\\": false }\"",
        "emit \"PIP_MODE_CHANGE\" true"),
        play("PipAndroid.enterPipMode(16, 9, true, true)", "pip button 2", "pip leave", "PipAndroid.resetPipMode()").takeLast(3))
  }
}
