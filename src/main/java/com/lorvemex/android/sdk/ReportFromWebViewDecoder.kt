/*
 * Decodes a JSON object posted from a web view into a WebViewReport and exposes the decoder as a
 * two-argument function bound to the companion. Each field goes through the field helper, which
 * looks the name up through ParamRecorder with the backtrace entries, casts the value to the
 * expected JSON type and then pops the last backtrace entry.
 */
package com.lorvemex.android.sdk

// Bound reference to the decoder of web view reports
internal fun ReportFromWebViewDecoder(
    wrapped: DetectionObserving.WebViewReports.WebViewReport.Companion
): Function2<JsonValue.JsonObject, Digests.Backtrace, DetectionObserving.WebViewReports.WebViewReport> =
    wrapped::decode_Throws

/** Decodes a detection report posted by the page; a missing or wrongly typed field throws a parser error. */
@Throws(Throwable::class)
internal fun DetectionObserving.WebViewReports.WebViewReport.Companion.decode_Throws(
    from: JsonValue.JsonObject,
    backtrace: Digests.Backtrace
) = DetectionObserving.WebViewReports.WebViewReport(
    blockingType = field<JsonValue.JsonNumber>(from, backtrace, "blockingType").value.toInt(),
    blockingId = field<JsonValue.JsonString>(from, backtrace, "blockingId").value,
    blocked = field<JsonValue.JsonBoolean>(from, backtrace, "blocked").value,
    impressionData = DetectionObserving.WebViewReports.WebViewImpressionData(
        field<JsonValue.JsonString>(field<JsonValue.JsonObject>(from, backtrace, "impressionData"), backtrace, "provider").value
    ),
    instanceId = field<JsonValue.JsonNumber>(from, backtrace, "debug_id_inapp").value.toUInt(),
)

private inline fun <reified T : JsonValue> field(from: JsonValue.JsonObject, backtrace: Digests.Backtrace, name: String): T {
    // A null from the lookup counts as a missing field and throws a ParserDecoding error with the
    // field-missing location.
    val value = ParamRecorder.recordAndGet<JsonValue>(name, T::class.java, backtrace.entries, from.fields, name)
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val typed = Digests.safeCast<T>(value, backtrace)
    // This line is reached only when both the lookup and the cast did not throw.
    backtrace.entries.removeLastOrNull()
    return typed
}
