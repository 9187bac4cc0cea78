package com.lorvemex.android.sdk

/**
 * Sends an error report to the config's metrics server (`<metrics>/werror`, the config's
 * errorReportUrl): the werror's JSON, as UTF-8, Base64-encoded, POSTed as text/plain on the SDK's
 * executor. Failures are logged, never thrown.
 */
internal fun Lorvemex.Companion.reportWerror(werror: Werror, config: AdConfig) = reportError(werror, config)
