/*
 * Separates a scanning-script request that carries an ad report from the report-less Empty
 * request.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.AdReporting.AdReportInternal

internal sealed class ReportRequest {
    class AdReportRequest(
        val adReport: AdReportInternal
    ) : ReportRequest()

    object Empty : ReportRequest()
}
