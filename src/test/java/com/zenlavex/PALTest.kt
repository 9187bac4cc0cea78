package com.zenlavex

import com.almera.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PALTest {
    private val host by lazy { Host() }



    /**
     * Height is the only argument that tests vary; 0 makes generation fail.
     */
    private fun nonce(height: Int = 360) =
        host.js("PALBridge.generateNonce(\"https://news.example/v\",\"ppid\",\"s1\",true,true,false,$height,640)")

    @Test
    fun nonceNeedsTheLoaderThenResolves() {
        // Without initializePAL there is no loader, so generation rejects first.
        assertTrue(nonce().startsWith("PALBridge.generateNonce rejected LOADER_NOT_INITIALIZED"))
        assertEquals("PALBridge.initializePAL resolved \"PAL initialized with consent: false\"", host.js("PALBridge.initializePAL(false)"))
        // The nonce must be at least 20 word characters or hyphens.
        assertTrue(nonce().matches(Regex("PALBridge.generateNonce resolved \"[\\w-]{20,}\"")))
    }

    @Test
    fun aFailedLoadRejectsThroughTheFailureListener() {
        host.js("PALBridge.initializePAL(true)")
        assertTrue(nonce(height = 0).startsWith("PALBridge.generateNonce rejected NONCE_ERROR Nonce generation failed"))
    }
}
