package com.lorvemex.android.sdk

/**
 * Pairs an injection result with the settings it came from, which may be null.
 */
internal class HtmlInjectionOutcome(
    val injectionSource: Settings2?,
    val htmlInjectionResult: Result<ScriptInjector, Error>
)
