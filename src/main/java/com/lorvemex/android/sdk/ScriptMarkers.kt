/*
 * Holds a debug tag salted with the shared per-process seed, together with its length.
 */
package com.lorvemex.android.sdk

internal object ScriptMarkers {
    val debugTag = MainThreadPoster.saltedName("debug", ScanningScriptSource.Salt.seed) + ":"
    val debugTagLength = debugTag.length
}
