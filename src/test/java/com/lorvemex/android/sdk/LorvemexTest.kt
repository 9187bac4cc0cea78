package com.lorvemex.android.sdk

import com.almera.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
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
    /**
     * 27 characters, using only letters, digits, '-' and '_'.
     */
    private val id = "AZaz09-_abcdefghijklmnopqrs"

    /** What the module printed to the console while the line played. */
    private fun console(line: String): String {
        val out = System.out
        val captured = ByteArrayOutputStream()
        // Autoflush puts everything printed into `captured` before stdout is restored. The finally
        // keeps a failing play from leaving stdout redirected.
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
        // Rejected alike: 26 characters, 28 characters, a space, and a dot.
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
    fun initializeFetchesTheConfigAndScriptAndReportsInit() {
        host.play("server start")
        assertTrue(console("Lorvemex.initialize(\"$id\")").contains("Successfully initialized Lorvemex SDK"))
        val server = host.server!!
        // Both the config and the script are fetched under the property id and the sdk/38 path,
        // each answered with 200.
        assertTrue(server.requests.containsAll(listOf("GET /$id/sdk/38/appconfig.json 200", "GET /$id/sdk/38/wrap.js 200")))
        // The InAppInit report comes from the SDK's own threads, so it is polled for.
        assertTrue(ScanningPage(host).until { server.werrors.any { it.startsWith("{\"label\":\"InAppInit\"") } })
        assertNotNull(Lorvemex.instance)
        // A second initialize is refused while an instance exists.
        assertTrue(console("Lorvemex.initialize(\"$id\")").contains("LorvemexAlreadyInitialized"))
    }

    @Test
    fun aFailedConfigFetchLeavesRoomForALaterInitialize() {
        host.play("server 404")
        assertTrue(console("Lorvemex.initialize(\"$id\")").contains("Failed to initialize Lorvemex SDK: ConfigCDNRetrieval"))
        // A failed config fetch clears the pending instance, so it cannot block the later
        // initialize.
        assertNull(Lorvemex.pendingInstance)
        host.play("server start")
        assertTrue(console("Lorvemex.initialize(\"$id\")").contains("Successfully initialized Lorvemex SDK"))
    }

    @Test
    fun theConfigIsFetchedAgainAfterItsTimeToLive() {
        host.play("server start")
        console("Lorvemex.initialize(\"$id\")")
        val configFetches = { host.server!!.requests.count { it.startsWith("GET /$id/sdk/38/appconfig.json") } }
        val updates = { host.server!!.werrors.count { it.startsWith("{\"label\":\"InAppUpdate\"") } }
        assertEquals(1, configFetches())
        val before = updates()
        // 2500 ms passes the config's time to live. A second fetch and a new InAppUpdate report
        // must follow.
        host.play("wait 2500")
        assertTrue(ScanningPage(host).until { configFetches() >= 2 && updates() > before })
    }
}
