package com.lorvemex.android.sdk

/**
 * Wraps the companion's encode in a plain function so it can be passed where a function is
 * expected.
 */
internal class EncodeFunction(private val receiver: ExternalInterface.ToScanningScript.ReportAdInternal.Companion):
    Function1<ExternalInterface.ToScanningScript.ReportAdInternal, Any?> {
    /** Encodes [report] through the bound [receiver]. */
    override fun invoke(report: ExternalInterface.ToScanningScript.ReportAdInternal): Any? {
        return receiver.encode(report)
    }
}
