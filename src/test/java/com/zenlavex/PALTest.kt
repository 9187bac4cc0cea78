package com.zenlavex

import com.almera.Host
import com.facebook.react.bridge.JavaScriptBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PALTest {
    private val host by lazy { Host() }

    @Before
    fun clear() = JavaScriptBridge.printed.clear()

    private fun js(call: String): String {
        host.play(call)
        return JavaScriptBridge.printed.last()
    }

    private fun nonce(height: Int = 360) =
        js("PALBridge.generateNonce(\"https://news.example/v\",\"ppid\",\"s1\",true,true,false,$height,640)")

    @Test
    fun nonceNeedsTheLoaderThenResolves() {
        assertTrue(nonce().startsWith("PALBridge.generateNonce rejected LOADER_NOT_INITIALIZED"))
        assertEquals("PALBridge.initializePAL resolved \"PAL initialized with consent: false\"", js("PALBridge.initializePAL(false)"))
        assertTrue(nonce().matches(Regex("PALBridge.generateNonce resolved \"[\\w-]{20,}\"")))
    }

    @Test
    fun aFailedLoadRejectsThroughTheFailureListener() {
        js("PALBridge.initializePAL(true)")
        assertTrue(nonce(height = 0).startsWith("PALBridge.generateNonce rejected NONCE_ERROR Nonce generation failed"))
    }
}
