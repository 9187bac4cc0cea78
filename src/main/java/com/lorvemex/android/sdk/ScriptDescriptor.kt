/*
 * Holds a script's label, source, message, property id, order and retry count.
 */
package com.lorvemex.android.sdk

internal class ScriptDescriptor(
    val label: String,
    val src: String,
    val message: JsonValue,
    val propertyId: PropertyId,
    val prefixedTPId: String,
    val order: Int,
    val retryCount: Int
) {
    companion object
}
