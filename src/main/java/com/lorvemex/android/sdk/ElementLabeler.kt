/*
 * Formats a type description as its description in square brackets, then two colons, then the
 * class's canonical name, or "unknown" when that name is null.
 */
package com.lorvemex.android.sdk

internal object ElementLabeler : (Digests.TypeDescription) -> String {

    fun describe(element : Digests.TypeDescription) : String {
        val type = element.classOut.canonicalName
        return "[${element.description}]::${type ?: "unknown"}"
    }

    override fun invoke(element: Digests.TypeDescription): String = describe(element)
}
