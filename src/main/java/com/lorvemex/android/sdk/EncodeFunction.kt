/*
 * Adapts the AdReportInternal companion's encode call into a Function1 value.
 */
package com.lorvemex.android.sdk

internal class EncodeFunction(private val receiver: AdReporting.AdReportInternal.Companion):
    Function1<AdReporting.AdReportInternal, Any?> {
    /** Encodes [report] through the bound [receiver]. */
    override fun invoke(report: AdReporting.AdReportInternal): Any? {
        return receiver.encode(report)
    }
}
