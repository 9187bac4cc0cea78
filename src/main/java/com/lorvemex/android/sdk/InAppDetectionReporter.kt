package com.lorvemex.android.sdk

internal class InAppDetectionReporter(
    private val config: AdConfig
) : Function2<DetectionObserving.Internal.ReportData?, String, DetectionObserving.Event> {

    override fun invoke(
        detectionInput: DetectionObserving.Internal.ReportData?,
        detectionOutput: String
    ): DetectionObserving.Event {
        // A null detection input yields an event with no detection report.
        val detectionReport = detectionInput?.let {
            DetectionObserving.Report(
                it.blockingType,
                it.blockingId,
                it.blocked,
                DetectionObserving.ImpressionData(it.impressionData.provider, it.impressionData.adType)
            )
        }
        val event = DetectionObserving.Event(detectionOutput, detectionReport)
        // With debug enabled, every event is also sent as a report, and absent optional fields are
        // left out of the record.
        if (config.isDebugEnabled) {
            // Encode the event as a JSON record for the debug report
            val fields = buildMap<String, JSON> {
                event.placementId?.let { put("placementId", JSON.StringValue(it)) }
                event.detectionReport?.let { detection ->
                    put("detectionReport", JSON.Record(buildMap<String, JSON> {
                        // blockingType is widened to Double because JSON numbers are stored as
                        // doubles.
                        put("blockingType", JSON.NumberValue(detection.blockingType.toDouble()))
                        put("blockingId", JSON.StringValue(detection.blockingId))
                        put("isBlocked", JSON.BooleanValue(detection.isBlocked))
                        val impressionData = detection.impressionData
                        put("impressionData", JSON.Record(buildMap<String, JSON> {
                            put("provider", JSON.StringValue(impressionData.provider))
                            impressionData.adType?.let { put("adType", JSON.StringValue(it)) }
                        }))
                    }))
                }
            }
            val report = Result.Success(NamedPayload("InAppDetectionCallback", JSON.Record(fields))).value
            Lorvemex.reportWerror(Werror.fromReport(report, config.appInfo, Lorvemex.instanceId), config)
        }
        // The event is returned whether or not the debug report was sent.
        return event
    }
}
