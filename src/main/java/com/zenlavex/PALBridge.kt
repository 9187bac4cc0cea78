/*
 * Builds ad-request nonces for JavaScript through the PAL NonceLoader, and every result comes back
 * through a React Native Promise. initializePAL must run first: it builds the loader from the
 * storage-consent flag, and generateNonce rejects with LOADER_NOT_INITIALIZED until then.
 * generateNonce puts the player and session details into a NonceRequest, loads a NonceManager
 * asynchronously and resolves the promise with its nonce string.
 */
package com.zenlavex

import android.util.Log
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.ads.interactivemedia.pal.ConsentSettings
import com.google.ads.interactivemedia.pal.NonceLoader
import com.google.ads.interactivemedia.pal.NonceManager
import com.google.ads.interactivemedia.pal.NonceRequest

class PALBridge(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    /**
     * Checked with isInitialized in generateNonce; each initializePAL call replaces it.
     */
    private lateinit var nonceLoader: NonceLoader
    /**
     * Holds the manager from the most recent successful load, replaced on each success.
     */
    private lateinit var nonceManager: NonceManager

    override fun getName(): String {
        return "PALBridge"
    }

    @ReactMethod
    fun initializePAL(consentToStorage: Boolean, promise: Promise) {
        try {
            val settings = ConsentSettings.builder()
                .allowStorage(consentToStorage)
                .build()

            nonceLoader = NonceLoader(reactApplicationContext, settings)

            // Resolves with a status message, not the loader.
            promise.resolve("PAL initialized with consent: $consentToStorage")
        } catch (e: Exception) {
            promise.reject("PAL_INIT_ERROR", "Failed to initialize PAL", e)
        }
    }

    @ReactMethod
    fun generateNonce(
        descriptionURL: String,
        ppid: String,
        sessionId: String,
        iconsSupported: Boolean,
        willAdAutoPlay: Boolean,
        willAdPlayMuted: Boolean,
        height: Int,
        width: Int,
        promise: Promise
    ) {
        if (!::nonceLoader.isInitialized) {
            promise.reject("LOADER_NOT_INITIALIZED", "NonceLoader is not initialized. Call initializePAL first.")
            return
        }

        try {
            // Supported ad API framework codes
            val apiFrameworks = setOf(2, 7, 9)

            val request = NonceRequest.builder()
                .descriptionURL(descriptionURL)
                .iconsSupported(iconsSupported)
                .ppid(ppid)
                .sessionId(sessionId)
                .supportedApiFrameworks(apiFrameworks)
                .videoPlayerHeight(height)
                .videoPlayerWidth(width)
                .willAdAutoPlay(willAdAutoPlay)
                .willAdPlayMuted(willAdPlayMuted)
                .build()
            // The load is asynchronous, and the promise is settled in exactly one listener,
            // success or failure; builder or load exceptions go to the catch below.
            val task = nonceLoader.loadNonceManager(request)
            task.addOnSuccessListener { manager ->
                nonceManager = manager
                // The nonce string is what the promise resolves with on the JS side.
                val nonce = manager.nonce
                Log.i("PALBridge", "Generated nonce: $nonce")
                promise.resolve(nonce)
            }.addOnFailureListener { exception ->
                Log.e("PALBridge", "Nonce generation failed: ${exception.message}")
                promise.reject("NONCE_ERROR", "Nonce generation failed", exception)
            }

        } catch (e: Exception) {
            promise.reject("NONCE_EXCEPTION", "Failed to build or load nonce", e)
        }
    }
}
