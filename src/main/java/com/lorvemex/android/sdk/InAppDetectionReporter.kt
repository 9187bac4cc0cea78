/*
 * Builds a detection event from a placement id and optional web view report data, copying the
 * blocking fields and impression data into DetectionObserving types. When the config has debug
 * enabled, it also encodes the event as a JSON object and reports it through Lorvemex.reportWerror
 * under the name InAppDetectionCallback before returning the event.
 */
package com.lorvemex.android.sdk

internal class InAppDetectionReporter(
    private val config: AdConfig
) : Function2<DetectionObserving.WebViewReports.ReportData?, String?, DetectionObserving.Event> {

    override fun invoke(
        reportData: DetectionObserving.WebViewReports.ReportData?,
        placementId: String?
    ): DetectionObserving.Event {
        // Null report data gives an event with no detection report, and null impression data
        // leaves only that part null.
        val detectionReport = reportData?.let {
            DetectionObserving.Report(
                it.blockingType,
                it.blockingId,
                it.blocked,
                it.impressionData?.let { data -> DetectionObserving.ImpressionData(data.provider, data.adType) }
            )
        }
        val event = DetectionObserving.Event(placementId, detectionReport)
        if (config.isDebugEnabled) {
            // Encode the event as a JSON record for the debug report
            val fields = buildMap<String, JsonValue> {
                // Null optional values are left out of the map rather than written as JSON null.
                event.placementId?.let { put("placementId", JsonValue.JsonString(it)) }
                event.detectionReport?.let { detection ->
                    put("detectionReport", JsonValue.JsonObject(buildMap<String, JsonValue> {
                        // The blocking type is stored as a double, so a value of 3 is written as
                        // 3.0.
                        put("blockingType", JsonValue.JsonNumber(detection.blockingType.toDouble()))
                        detection.blockingId?.let { put("blockingId", JsonValue.JsonString(it)) }
                        put("isBlocked", JsonValue.JsonBoolean(detection.isBlocked))
                        val impressionData = detection.impressionData
                        if (impressionData != null) put("impressionData", JsonValue.JsonObject(buildMap<String, JsonValue> {
                            impressionData.provider?.let { put("provider", JsonValue.JsonString(it)) }
                            impressionData.adType?.let { put("adType", JsonValue.JsonString(it)) }
                        }))
                    }))
                }
            }
            val report = Result.Success(Report("InAppDetectionCallback", JsonValue.JsonObject(fields))).value
            Lorvemex.reportWerror(Werror.fromReport(report, config.appInfo, Lorvemex.instanceId), config)
        }
        return event
    }
}
