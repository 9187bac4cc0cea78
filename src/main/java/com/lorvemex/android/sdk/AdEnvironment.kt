package com.lorvemex.android.sdk

/**
 * An ad's environment as sent in an "InAppSample" report; the companion is empty.
 */
internal class AdEnvironment(
    val baseUrl: String?,
    val isNative: Boolean,
    val additionalConfigRandom: Double,
    val selectedAdditionalConfigs: Array<String>?,
    val environment: Environment
) {
    /**
     * Empty, but it lets extension functions be declared on AdEnvironment.Companion.
     */
    companion object
}
