package com.lorvemex.android.sdk

import com.almera.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class LorvemexTest {
    private val host by lazy { Host() }
    private val id = "AZaz09-_abcdefghijklmnopqrs"

    /** What the module printed to the console while the line played. */
    private fun console(line: String): String {
        val out = System.out
        val captured = ByteArrayOutputStream()
        System.setOut(PrintStream(captured, true))
        try {
            host.play(line)
        } finally {
            System.setOut(out)
        }
        return captured.toString()
    }

    @Test
    fun settingsTakeOnlyA27CharacterPropertyId() {
        assertTrue(Settings.with(id) is Result.Success)
        listOf(id.drop(1), id + "a", id.replace('_', ' '), id.replace('-', '.')).forEach {
            assertEquals("PropertyIdCreationFromStringFailed", (Settings.with(it) as Result.Failure).error.label)
        }
    }

    @Test
    fun appStartGivesTheSdkTheApplicationContext() {
        assertSame(host.app, AppContextHolder.appContext)
    }

    @Test
    fun jsInitializeWithABadIdStartsNothing() {
        assertTrue(console("Lorvemex.initialize(\"bad id\")").contains("Failed to create Lorvemex Settings: PropertyIdCreationFromStringFailed"))
        assertNull(Lorvemex.pendingInstance)
        assertNull(Lorvemex.instance)
    }

    @Test
    fun jsInitializeFetchesTheConfigOfTheProperty() {
        host.play("server start")
        console("Lorvemex.initialize(\"$id\")")
        assertTrue(host.server!!.requests.contains("GET /$id/sdk/38/appconfig.json 200"))
    }
}
