/*
 * Matches a URL against a list of regex patterns, true when any pattern finds a match anywhere in
 * it; prepareScan keeps one such list for exclusions and one for inclusions.
 */
package com.lorvemex.android.sdk

import java.util.regex.Pattern

internal class UrlRegexMatcher(val urlRegexes: Array<UrlRegex>) {

    /**
     * A null URL matches nothing, and EMPTY matches nothing at all.
     */
    fun matches(str: String?): Boolean = if (str != null) {
        urlRegexes.any { it.regex.matcher(str).find() }
    } else false

    companion object {
        val EMPTY = UrlRegexMatcher(emptyArray())
    }

    class UrlRegex(
        val regex: Pattern
    )
}
