package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import kotlin.random.Random

/**
 * Runs work on the main looper, and makes the names that the SDK hides in pages: salted names
 * (stable for one seed) and random identifiers and tokens.
 */
internal object MainThreadPoster {
    /**
     * The Handler is created on first use, not when the object loads.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private const val letters = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
    private const val alphanumerics = letters + "0123456789"

    /**
     * Returns false when the runnable could not be queued, usually because the looper is quitting;
     * the runnable is then dropped.
     */
    fun post(runnable: Runnable): Boolean = handler.post(runnable)

    /** Runs at once when already on the main thread, else posts. */
    fun runOnMain(runnable: Runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) runnable.run() else post(runnable)
    }

    /** The same name and seed always give the same identifier; another seed gives another one. */
    fun saltedName(name: String, seed: Int): String =
        "_" + (name.hashCode() * 31 xor seed).toUInt().toString(36) + (seed xor name.length).toUInt().toString(36)

    /** A JavaScript identifier: a letter, then letters and digits. */
    fun randomIdentifier(length: Int): String =
        (0 until length).map { if (it == 0) letters.random() else alphanumerics.random() }.joinToString("")

    /**
     * Unlike randomIdentifier, the first character may be a digit. Each of the 62 characters is
     * equally likely.
     */
    fun randomToken(length: Int): String = (0 until length).map { alphanumerics[Random.nextInt(alphanumerics.length)] }.joinToString("")
}
