package com.lorvemex.android.sdk

/**
 * The SDK's error: thrown and caught as a Throwable, reported as a werror under its label, with its
 * details as a JSON message. Its tags are its label and those of the errors it wraps; a config lists
 * the tags whose errors are reported (errors_tagsToReport).
 */
open class Error(val label: String, vararg details: Any?) : Throwable(label, details.firstOrNull { it is Throwable } as Throwable?) {
    // Every detail is kept here as JSON, throwables included. An Error detail keeps its label and
    // its own details, so nested errors encode as a tree. Only the first Throwable detail becomes
    // the cause; any later ones survive only in this JSON.
    internal val json: JsonValue = JsonValue.JsonArray(details.map { toJson(it) }.toTypedArray())
    // Tags are collected recursively from Error details, e.g. ParserDecoding wrapping
    // ParserDecodingJSONTypeUnexpected carries both labels. A label that appears twice is counted
    // once, and an Error hidden inside a non-Error Throwable adds no tag.
    val tags: Set<ErrorCode> = setOf(ErrorCode(label)) + details.filterIsInstance<Error>().flatMap { it.tags }
    // Built again on every read. When the details cannot be turned into a JSON string, the message
    // is the label followed by a single space.
    override val message: String get() = "$label ${json.toJsonString().let { if (it is Result.Success) it.value else "" }}"
    // Gives the bare message, without the class-name prefix that Throwable.toString adds.
    override fun toString() = message

    /** A tag that a config may list to have errors carrying it reported. */
    data class ErrorCode(val tag: String)

    /** Each subtype's one factory: `Error.X.create(details...)`. */
    open class Factory<T : Error>(private val make: (Array<out Any?>) -> T) {
        /**
         * The details reach make as one array, and the constructor reference takes it as its
         * vararg, so they are not wrapped a second time.
         */
        fun create(vararg details: Any?): T = make(details)
    }

    // internal: code outside the module sees only the message and the tags.
    internal companion object {
        /**
         * The branches are tried in order. Error comes before Throwable, so an Error keeps its
         * label and details instead of becoming a string. Numbers become doubles, so a Long above
         * 2^53 may be rounded.
         */
        fun toJson(value: Any?): JsonValue = when (value) {
            null -> JsonValue.JsonNull
            is JsonValue -> value
            is Error -> JsonValue.JsonObject(mapOf("label" to JsonValue.JsonString(value.label), "details" to value.json))
            is Boolean -> JsonValue.JsonBoolean(value)
            is Number -> JsonValue.JsonNumber(value.toDouble())
            is UInt -> JsonValue.JsonNumber(value.toDouble())
            is Throwable -> JsonValue.JsonString(value.toString())
            is Array<*> -> JsonValue.JsonArray(value.map { toJson(it) }.toTypedArray())
            is Class<*> -> JsonValue.JsonString(value.simpleName)
            else -> JsonValue.JsonString(value.toString())
        }
    }

    // Errors without details are singletons whose label equals their name. The same instance is
    // thrown every time, so its stack trace is the one captured when the object was first created.
    object DetectionObservingGetAdTypeNoNonEmptyValues : Error("DetectionObservingGetAdTypeNoNonEmptyValues")
    object HTTPCacheApplicationContextMissing : Error("HTTPCacheApplicationContextMissing")
    object HTTPCacheDirectoryCannotBeFoundInApplicationContext : Error("HTTPCacheDirectoryCannotBeFoundInApplicationContext")
    object HookLMissingInstance : Error("HookLMissingInstance")
    object HookMissingStash : Error("HookMissingStash")
    object HookUsingIncompleteInstance : Error("HookUsingIncompleteInstance")
    object IntegrationDisabled : Error("IntegrationDisabled")
    object LorvemexAlreadyInitialized : Error("LorvemexAlreadyInitialized")
    object LorvemexDisabled : Error("LorvemexDisabled")
    object LorvemexNotInitialized : Error("LorvemexNotInitialized")
    object LorvemexRepeatedInitialization : Error("LorvemexRepeatedInitialization")
    object ParserDecodingFieldMissingAtLocation : Error("ParserDecodingFieldMissingAtLocation")
    object PostMessageInstanceMissing : Error("PostMessageInstanceMissing")
    object PostMessageWebViewMissing : Error("PostMessageWebViewMissing")
    object ReportAdAlreadyReporting : Error("ReportAdAlreadyReporting")
    object ReportAdDedicatedScriptNoResult : Error("ReportAdDedicatedScriptNoResult")
    object ReportAdDedicatedScriptNoResultKey : Error("ReportAdDedicatedScriptNoResultKey")
    object ReportAdDisabled : Error("ReportAdDisabled")
    object ReportAdIntegratedScriptNoResult : Error("ReportAdIntegratedScriptNoResult")
    object ReportAdNoCorrespondingWebViewFound : Error("ReportAdNoCorrespondingWebViewFound")
    object ReportAdTimedOut : Error("ReportAdTimedOut")
    object ReportAdWebViewJavaScriptDisabled : Error("ReportAdWebViewJavaScriptDisabled")
    object ScanningDisabled : Error("ScanningDisabled")
    object ScanningNotAvailableUponAdReport : Error("ScanningNotAvailableUponAdReport")
    object ScanningNotAvailableUponIntegration : Error("ScanningNotAvailableUponIntegration")
    object ScanningScriptTemplateFillNoIN : Error("ScanningScriptTemplateFillNoIN")
    object ScanningScriptTemplateFillNoSW : Error("ScanningScriptTemplateFillNoSW")
    object ScanningScriptTemplateMissingUponCompilation : Error("ScanningScriptTemplateMissingUponCompilation")
    object ScanningTargetExcluded : Error("ScanningTargetExcluded")
    object SlotMatchingDisabled : Error("SlotMatchingDisabled")
    object SlotMatchingDisabledForAdReporter : Error("SlotMatchingDisabledForAdReporter")
    object SubmitNativeAdDataApplicationContextNotAvailable : Error("SubmitNativeAdDataApplicationContextNotAvailable")

    // Errors with details are built afresh through their companion factory, e.g.
    // Error.DownloadFailed.create(cause), so each one gets a new stack trace. The label equals the
    // class name and is the tag that a config lists.
    class ConfigCDNResolutionMissingAdditionalConfig1(vararg d: Any?) : Error("ConfigCDNResolutionMissingAdditionalConfig1", *d) { companion object : Factory<ConfigCDNResolutionMissingAdditionalConfig1>(::ConfigCDNResolutionMissingAdditionalConfig1) }
    class ConfigCDNResolutionMissingAdditionalConfig2(vararg d: Any?) : Error("ConfigCDNResolutionMissingAdditionalConfig2", *d) { companion object : Factory<ConfigCDNResolutionMissingAdditionalConfig2>(::ConfigCDNResolutionMissingAdditionalConfig2) }
    class ConfigCDNRetrieval(vararg d: Any?) : Error("ConfigCDNRetrieval", *d) { companion object : Factory<ConfigCDNRetrieval>(::ConfigCDNRetrieval) }
    class ConfigInWebViewGeneratingFailed(vararg d: Any?) : Error("ConfigInWebViewGeneratingFailed", *d) { companion object : Factory<ConfigInWebViewGeneratingFailed>(::ConfigInWebViewGeneratingFailed) }
    class DetectionObservingGetAdType(vararg d: Any?) : Error("DetectionObservingGetAdType", *d) { companion object : Factory<DetectionObservingGetAdType>(::DetectionObservingGetAdType) }
    class DetectionObservingGetAdTypeMultipleNonEmptyValues(vararg d: Any?) : Error("DetectionObservingGetAdTypeMultipleNonEmptyValues", *d) { companion object : Factory<DetectionObservingGetAdTypeMultipleNonEmptyValues>(::DetectionObservingGetAdTypeMultipleNonEmptyValues) }
    class DetectionReportSubmissionFailedWithError(vararg d: Any?) : Error("DetectionReportSubmissionFailedWithError", *d) { companion object : Factory<DetectionReportSubmissionFailedWithError>(::DetectionReportSubmissionFailedWithError) }
    class DetectionReportSubmissionFailedWrongId(vararg d: Any?) : Error("DetectionReportSubmissionFailedWrongId", *d) { companion object : Factory<DetectionReportSubmissionFailedWrongId>(::DetectionReportSubmissionFailedWrongId) }
    class DownloadConnectionIsNull(vararg d: Any?) : Error("DownloadConnectionIsNull", *d) { companion object : Factory<DownloadConnectionIsNull>(::DownloadConnectionIsNull) }
    class DownloadFailed(vararg d: Any?) : Error("DownloadFailed", *d) { companion object : Factory<DownloadFailed>(::DownloadFailed) }
    class DownloadHTTPResponseNotOK(vararg d: Any?) : Error("DownloadHTTPResponseNotOK", *d) { companion object : Factory<DownloadHTTPResponseNotOK>(::DownloadHTTPResponseNotOK) }
    class DownloadInputStreamIsNull(vararg d: Any?) : Error("DownloadInputStreamIsNull", *d) { companion object : Factory<DownloadInputStreamIsNull>(::DownloadInputStreamIsNull) }
    class DownloadNoData(vararg d: Any?) : Error("DownloadNoData", *d) { companion object : Factory<DownloadNoData>(::DownloadNoData) }
    class Hook0(vararg d: Any?) : Error("Hook0", *d) { companion object : Factory<Hook0>(::Hook0) }
    class Hook1(vararg d: Any?) : Error("Hook1", *d) { companion object : Factory<Hook1>(::Hook1) }
    class Hook4(vararg d: Any?) : Error("Hook4", *d) { companion object : Factory<Hook4>(::Hook4) }
    class Hook5(vararg d: Any?) : Error("Hook5", *d) { companion object : Factory<Hook5>(::Hook5) }
    class Hook6(vararg d: Any?) : Error("Hook6", *d) { companion object : Factory<Hook6>(::Hook6) }
    class HookW1(vararg d: Any?) : Error("HookW1", *d) { companion object : Factory<HookW1>(::HookW1) }
    class MarkersCreation(vararg d: Any?) : Error("MarkersCreation", *d) { companion object : Factory<MarkersCreation>(::MarkersCreation) }
    class NativeAdDataFormWebViewContentString(vararg d: Any?) : Error("NativeAdDataFormWebViewContentString", *d) { companion object : Factory<NativeAdDataFormWebViewContentString>(::NativeAdDataFormWebViewContentString) }
    class NativeAdFormNativeAdData(vararg d: Any?) : Error("NativeAdFormNativeAdData", *d) { companion object : Factory<NativeAdFormNativeAdData>(::NativeAdFormNativeAdData) }
    class NativeAdFormNativeAdDataItemOfUnexpectedType2(vararg d: Any?) : Error("NativeAdFormNativeAdDataItemOfUnexpectedType2", *d) { companion object : Factory<NativeAdFormNativeAdDataItemOfUnexpectedType2>(::NativeAdFormNativeAdDataItemOfUnexpectedType2) }
    class OneOffScanResultSubmissionFailed(vararg d: Any?) : Error("OneOffScanResultSubmissionFailed", *d) { companion object : Factory<OneOffScanResultSubmissionFailed>(::OneOffScanResultSubmissionFailed) }
    class OneOffScanResultSubmissionFailedWrongId(vararg d: Any?) : Error("OneOffScanResultSubmissionFailedWrongId", *d) { companion object : Factory<OneOffScanResultSubmissionFailedWrongId>(::OneOffScanResultSubmissionFailedWrongId) }
    class OneOffScanResultWebViewRenderProcessGone(vararg d: Any?) : Error("OneOffScanResultWebViewRenderProcessGone", *d) { companion object : Factory<OneOffScanResultWebViewRenderProcessGone>(::OneOffScanResultWebViewRenderProcessGone) }
    class ParserBase64StringToDataFailed(vararg d: Any?) : Error("ParserBase64StringToDataFailed", *d) { companion object : Factory<ParserBase64StringToDataFailed>(::ParserBase64StringToDataFailed) }
    class ParserDataToBase64DataFailed(vararg d: Any?) : Error("ParserDataToBase64DataFailed", *d) { companion object : Factory<ParserDataToBase64DataFailed>(::ParserDataToBase64DataFailed) }
    class ParserDataToBase64StringFailed(vararg d: Any?) : Error("ParserDataToBase64StringFailed", *d) { companion object : Factory<ParserDataToBase64StringFailed>(::ParserDataToBase64StringFailed) }
    class ParserDataToUTF8StringFailed(vararg d: Any?) : Error("ParserDataToUTF8StringFailed", *d) { companion object : Factory<ParserDataToUTF8StringFailed>(::ParserDataToUTF8StringFailed) }
    // The config decoders throw this with the JSON value, the backtrace and the cause, which is
    // either a library exception or a nested Error.
    class ParserDecoding(vararg d: Any?) : Error("ParserDecoding", *d) { companion object : Factory<ParserDecoding>(::ParserDecoding) }
    class ParserDecodingJSONData(vararg d: Any?) : Error("ParserDecodingJSONData", *d) { companion object : Factory<ParserDecodingJSONData>(::ParserDecodingJSONData) }
    // Used as the cause inside ParserDecoding, with the expected classes and the class of the JSON
    // value, e.g. for an unknown retry or mode string.
    class ParserDecodingJSONTypeUnexpected(vararg d: Any?) : Error("ParserDecodingJSONTypeUnexpected", *d) { companion object : Factory<ParserDecodingJSONTypeUnexpected>(::ParserDecodingJSONTypeUnexpected) }
    class ParserDecodingPlainJSONStringException(vararg d: Any?) : Error("ParserDecodingPlainJSONStringException", *d) { companion object : Factory<ParserDecodingPlainJSONStringException>(::ParserDecodingPlainJSONStringException) }
    class ParserEncodingJSONData(vararg d: Any?) : Error("ParserEncodingJSONData", *d) { companion object : Factory<ParserEncodingJSONData>(::ParserEncodingJSONData) }
    class ParserEncodingJSONException(vararg d: Any?) : Error("ParserEncodingJSONException", *d) { companion object : Factory<ParserEncodingJSONException>(::ParserEncodingJSONException) }
    class ParserRegexCreationFailedException(vararg d: Any?) : Error("ParserRegexCreationFailedException", *d) { companion object : Factory<ParserRegexCreationFailedException>(::ParserRegexCreationFailedException) }
    class ParserStringToUTF8DataFailed(vararg d: Any?) : Error("ParserStringToUTF8DataFailed", *d) { companion object : Factory<ParserStringToUTF8DataFailed>(::ParserStringToUTF8DataFailed) }
    class PostMessageUnknownMessage(vararg d: Any?) : Error("PostMessageUnknownMessage", *d) { companion object : Factory<PostMessageUnknownMessage>(::PostMessageUnknownMessage) }
    class PropertyIdCheckFailed(vararg d: Any?) : Error("PropertyIdCheckFailed", *d) { companion object : Factory<PropertyIdCheckFailed>(::PropertyIdCheckFailed) }
    class PropertyIdCreationFromStringFailed(vararg d: Any?) : Error("PropertyIdCreationFromStringFailed", *d) { companion object : Factory<PropertyIdCreationFromStringFailed>(::PropertyIdCreationFromStringFailed) }
    class PropertyIdInvalidFormat(vararg d: Any?) : Error("PropertyIdInvalidFormat", *d) { companion object : Factory<PropertyIdInvalidFormat>(::PropertyIdInvalidFormat) }
    class ReportAdDedicatedScriptError(vararg d: Any?) : Error("ReportAdDedicatedScriptError", *d) { companion object : Factory<ReportAdDedicatedScriptError>(::ReportAdDedicatedScriptError) }
    class ReportAdDedicatedScriptResultDecodeError(vararg d: Any?) : Error("ReportAdDedicatedScriptResultDecodeError", *d) { companion object : Factory<ReportAdDedicatedScriptResultDecodeError>(::ReportAdDedicatedScriptResultDecodeError) }
    class ReportAdDedicatedScriptUnexpectedResultKeyType(vararg d: Any?) : Error("ReportAdDedicatedScriptUnexpectedResultKeyType", *d) { companion object : Factory<ReportAdDedicatedScriptUnexpectedResultKeyType>(::ReportAdDedicatedScriptUnexpectedResultKeyType) }
    class ReportAdDedicatedScriptUnexpectedResultType(vararg d: Any?) : Error("ReportAdDedicatedScriptUnexpectedResultType", *d) { companion object : Factory<ReportAdDedicatedScriptUnexpectedResultType>(::ReportAdDedicatedScriptUnexpectedResultType) }
    class ReportAdFailedWithError(vararg d: Any?) : Error("ReportAdFailedWithError", *d) { companion object : Factory<ReportAdFailedWithError>(::ReportAdFailedWithError) }
    class ReportAdIntegratedScriptError(vararg d: Any?) : Error("ReportAdIntegratedScriptError", *d) { companion object : Factory<ReportAdIntegratedScriptError>(::ReportAdIntegratedScriptError) }
    class ReportAdIntegratedScriptUnexpectedResultType(vararg d: Any?) : Error("ReportAdIntegratedScriptUnexpectedResultType", *d) { companion object : Factory<ReportAdIntegratedScriptUnexpectedResultType>(::ReportAdIntegratedScriptUnexpectedResultType) }
    class ReportAdInternalGeneration(vararg d: Any?) : Error("ReportAdInternalGeneration", *d) { companion object : Factory<ReportAdInternalGeneration>(::ReportAdInternalGeneration) }
    class RuntimeClassFieldNameSetAccessibleException(vararg d: Any?) : Error("RuntimeClassFieldNameSetAccessibleException", *d) { companion object : Factory<RuntimeClassFieldNameSetAccessibleException>(::RuntimeClassFieldNameSetAccessibleException) }
    class RuntimeClassFieldsException(vararg d: Any?) : Error("RuntimeClassFieldsException", *d) { companion object : Factory<RuntimeClassFieldsException>(::RuntimeClassFieldsException) }
    class RuntimeFieldGetException(vararg d: Any?) : Error("RuntimeFieldGetException", *d) { companion object : Factory<RuntimeFieldGetException>(::RuntimeFieldGetException) }
    class RuntimeFieldGetInstanceBelongsToUnexpectedClass(vararg d: Any?) : Error("RuntimeFieldGetInstanceBelongsToUnexpectedClass", *d) { companion object : Factory<RuntimeFieldGetInstanceBelongsToUnexpectedClass>(::RuntimeFieldGetInstanceBelongsToUnexpectedClass) }
    class RuntimeFieldGetValueHasUnexpectedType(vararg d: Any?) : Error("RuntimeFieldGetValueHasUnexpectedType", *d) { companion object : Factory<RuntimeFieldGetValueHasUnexpectedType>(::RuntimeFieldGetValueHasUnexpectedType) }
    class RuntimeInstanceAssertIsKindOfClass(vararg d: Any?) : Error("RuntimeInstanceAssertIsKindOfClass", *d) { companion object : Factory<RuntimeInstanceAssertIsKindOfClass>(::RuntimeInstanceAssertIsKindOfClass) }
    class RuntimeMethodGetNonNullable(vararg d: Any?) : Error("RuntimeMethodGetNonNullable", *d) { companion object : Factory<RuntimeMethodGetNonNullable>(::RuntimeMethodGetNonNullable) }
    class RuntimeMethodGetNonNullableValueIsMissing(vararg d: Any?) : Error("RuntimeMethodGetNonNullableValueIsMissing", *d) { companion object : Factory<RuntimeMethodGetNonNullableValueIsMissing>(::RuntimeMethodGetNonNullableValueIsMissing) }
    class ScanningDisabledDueToMemoryThreshold(vararg d: Any?) : Error("ScanningDisabledDueToMemoryThreshold", *d) { companion object : Factory<ScanningDisabledDueToMemoryThreshold>(::ScanningDisabledDueToMemoryThreshold) }
    class ScanningScriptDownload(vararg d: Any?) : Error("ScanningScriptDownload", *d) { companion object : Factory<ScanningScriptDownload>(::ScanningScriptDownload) }
    class ScanningScriptIntegration(vararg d: Any?) : Error("ScanningScriptIntegration", *d) { companion object : Factory<ScanningScriptIntegration>(::ScanningScriptIntegration) }
    class ScanningScriptTemplateFillCRMPRCSRC(vararg d: Any?) : Error("ScanningScriptTemplateFillCRMPRCSRC", *d) { companion object : Factory<ScanningScriptTemplateFillCRMPRCSRC>(::ScanningScriptTemplateFillCRMPRCSRC) }
    class ScanningScriptTemplateFillIndexes(vararg d: Any?) : Error("ScanningScriptTemplateFillIndexes", *d) { companion object : Factory<ScanningScriptTemplateFillIndexes>(::ScanningScriptTemplateFillIndexes) }
    class SlotNotMatchesGivenPlacementId(vararg d: Any?) : Error("SlotNotMatchesGivenPlacementId", *d) { companion object : Factory<SlotNotMatchesGivenPlacementId>(::SlotNotMatchesGivenPlacementId) }
    class SubmitNativeAdData(vararg d: Any?) : Error("SubmitNativeAdData", *d) { companion object : Factory<SubmitNativeAdData>(::SubmitNativeAdData) }
    class TimedUpdate(vararg d: Any?) : Error("TimedUpdate", *d) { companion object : Factory<TimedUpdate>(::TimedUpdate) }
    class Unexpected(vararg d: Any?) : Error("Unexpected", *d) { companion object : Factory<Unexpected>(::Unexpected) }
    class Update(vararg d: Any?) : Error("Update", *d) { companion object : Factory<Update>(::Update) }
    class UpdateScanningScriptURI(vararg d: Any?) : Error("UpdateScanningScriptURI", *d) { companion object : Factory<UpdateScanningScriptURI>(::UpdateScanningScriptURI) }
    class UploadConnectionIsNull(vararg d: Any?) : Error("UploadConnectionIsNull", *d) { companion object : Factory<UploadConnectionIsNull>(::UploadConnectionIsNull) }
    class UploadConnectionUnexpectedType(vararg d: Any?) : Error("UploadConnectionUnexpectedType", *d) { companion object : Factory<UploadConnectionUnexpectedType>(::UploadConnectionUnexpectedType) }
    class UploadFailed(vararg d: Any?) : Error("UploadFailed", *d) { companion object : Factory<UploadFailed>(::UploadFailed) }
    class UploadInputStreamIsNull(vararg d: Any?) : Error("UploadInputStreamIsNull", *d) { companion object : Factory<UploadInputStreamIsNull>(::UploadInputStreamIsNull) }
    class UploadOutputStreamIsNull(vararg d: Any?) : Error("UploadOutputStreamIsNull", *d) { companion object : Factory<UploadOutputStreamIsNull>(::UploadOutputStreamIsNull) }
    class WerrorSubmissionFailed(vararg d: Any?) : Error("WerrorSubmissionFailed", *d) { companion object : Factory<WerrorSubmissionFailed>(::WerrorSubmissionFailed) }
    class WerrorSubmissionFailedWrongId(vararg d: Any?) : Error("WerrorSubmissionFailedWrongId", *d) { companion object : Factory<WerrorSubmissionFailedWrongId>(::WerrorSubmissionFailedWrongId) }
    class ReportAdIntegratedScriptResultDecodeError(vararg d: Any?) : Error("ReportAdIntegratedScriptResultDecodeError", *d) { companion object : Factory<ReportAdIntegratedScriptResultDecodeError>(::ReportAdIntegratedScriptResultDecodeError) }
    class RuntimeClassNotFound(vararg d: Any?) : Error("RuntimeClassNotFound", *d) { companion object : Factory<RuntimeClassNotFound>(::RuntimeClassNotFound) }
    class RuntimeMethodNotFound(vararg d: Any?) : Error("RuntimeMethodNotFound", *d) { companion object : Factory<RuntimeMethodNotFound>(::RuntimeMethodNotFound) }
    class RuntimeMethodInvokeException(vararg d: Any?) : Error("RuntimeMethodInvokeException", *d) { companion object : Factory<RuntimeMethodInvokeException>(::RuntimeMethodInvokeException) }
    class RuntimeMethodResultHasUnexpectedType(vararg d: Any?) : Error("RuntimeMethodResultHasUnexpectedType", *d) { companion object : Factory<RuntimeMethodResultHasUnexpectedType>(::RuntimeMethodResultHasUnexpectedType) }
}
