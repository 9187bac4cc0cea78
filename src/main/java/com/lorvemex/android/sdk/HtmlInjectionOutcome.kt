package com.lorvemex.android.sdk

/**
 * Pairs an injection result with the ad environment to sample, which may be null.
 */
internal class HtmlInjectionOutcome(
    val adEnvironment: AdEnvironment?,
    val htmlInjectionResult: Result<ScriptInjector, Error>
)
