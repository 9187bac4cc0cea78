package com.lorvemex.android.sdk

/**
 * An empty jsString returns the HTML unchanged, with no empty script tag added.
 */
internal class ScriptInjector(val jsString: String) {

    /**
     * Matching is case-sensitive and exact, so "<HEAD>" or "<head lang=...>" are not found and a
     * later fallback is used.
     */
    fun injectScript(htmlString: String): String = when {
        jsString.isEmpty() -> htmlString
        else -> {
            val openingHeadTag = "<head>"
            val openingHtmlTag = "<html>"
            val openingScriptTag = "<script>"
            val closingScriptTag = "</script>"

            // Try to find an <head> element and inject our script
            var index = htmlString.indexOf(openingHeadTag)
            // Insertion goes after the first "<head>"; failing that, after "<html>", then before
            // the first "<script>", then at offset 0.
            if (index != -1) {
                index += openingHeadTag.length
            } else {
                // If <head> is missing, try inject script right after <html>
                index = htmlString.indexOf(openingHtmlTag)
                if (index != -1) {
                    index += openingHtmlTag.length
                } else {
                    // If both html and head are missing, try inject script
                    // right before first existing <script>
                    index = htmlString.indexOf(openingScriptTag)
                    if (index == -1) {
                        // If there are no existing <script> tags as well, inject at the very beginning
                        index = 0
                    }
                }
            }
            val before = htmlString.substring(0, index)
            val after = htmlString.substring(index)
            "$before\n$openingScriptTag\n$jsString\n$closingScriptTag\n$after"
        }
    }
}
