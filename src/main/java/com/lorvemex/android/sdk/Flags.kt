/*
 * Holds an on/off switch and a count; the empty companion gives extensions a place to attach.
 */
package com.lorvemex.android.sdk

class Flags (
    val enabled: Boolean,
    val count: Int) {
    companion object
}
