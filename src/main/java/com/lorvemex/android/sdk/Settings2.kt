package com.lorvemex.android.sdk

/**
 * Settings value holder; the companion is empty.
 */
internal class Settings2(
    val name: String?,
    val flag: Boolean,
    val rate: Double,
    val tags: Array<String>?,
    val environment: Environment
) {
    companion object
}
