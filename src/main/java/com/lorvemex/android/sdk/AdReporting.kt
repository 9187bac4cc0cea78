/*
 * Builds the data that drives a scanning script inside a WebView and runs ad reports through that
 * script. ScanningScriptBuilder encodes a ReportRequest as a JSON behavior and wraps the resulting
 * text in a ScanningScriptPayload. AdReportEvaluator encodes an AdReportInternal and passes it to
 * a page-level report function through evaluateJavascript. It then reads the JS result: true
 * finishes the report, an object schedules a filled scanning script on mainHandler, and anything
 * else becomes an error. Outcomes known before any JS runs are returned directly; later outcomes
 * go through the ReportResultMapper callback.
 */
package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import com.lorvemex.android.sdk.JsonValue.JsonBoolean
import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.JsonValue.JsonParser
import com.lorvemex.android.sdk.JsonValue.JsonString
import java.net.URL

internal object AdReporting {

    /**
     * Bound to the main looper, so the delayed script evaluation posted below runs on the main
     * thread, where WebView calls are expected.
     */
    val mainHandler: Handler = Handler(Looper.getMainLooper())

    class ScanningScriptPayload(val script: String)
    {
        object ScanningScriptBuilder
        {

            // Empty encodes as {"kind":"monitor"} and AdReportRequest as
            // {"kind":"reportAd","adReport":...}, both under "scanningScript_behavior". The
            // encoded output is turned into text by decodeUtf8. A failure in either step becomes
            // ConfigInWebViewGeneratingFailed.
            fun generateScript(
                scanningScriptBehavior: ReportRequest
            ) = Digests.ParserFunctions
                .encodeJson(BehaviorHolder(scanningScriptBehavior)) { holder ->
                    JsonObject(
                        mapOf(
                            "scanningScript_behavior" to when (val behavior = holder.scanningScriptBehavior) {
                                is ReportRequest.Empty -> JsonObject(mapOf("kind" to "monitor".jsonValue))
                                is ReportRequest.AdReportRequest -> {
                                    JsonObject(
                                        mapOf(
                                            "kind" to "reportAd".jsonValue,
                                            "adReport" to behavior.adReport.encodeReport()
                                        )
                                    )
                                }
                            }
                        )
                    )
                }
                .flatMap { Digests.ParserFunctions.decodeUtf8(it) }
                .map { ScanningScriptPayload(it) }
                .mapError { Error.ConfigInWebViewGeneratingFailed.create(it) }
        }

        // Passed to encodeJson as the value being encoded; the encoder lambda above reads the
        // request back out of it.
        class BehaviorHolder(val scanningScriptBehavior: ReportRequest) {
            companion object
        }
    }

    /**
     * The client's report plus the SDK and scanning-script version strings; the seven flags and
     * tagsToReport may be null, while isSampled is always set.
     */
    class AdReportInternal(
        val clientReportId: String,
        val sdkVersion: String,
        val scanningScriptVersion: String,
        val flagOne: Boolean?,
        val flagTwo: Boolean?,
        val flagThree: Boolean?,
        val flagFour: Boolean?,
        val flagFive: Boolean?,
        val flagSix: Boolean?,
        val flagSeven: Boolean?,
        val tagsToReport: String?,
        val isSampled: Boolean,
    ) {
        companion object {
            /**
             * Arguments are passed by position in constructor order. Several neighbours are
             * Boolean? of the same type, so reordering either list would silently swap flags
             * rather than fail to compile.
             */
            fun fromClientReport(
                clientReport: AdReporter.Report,
                sdkVersionString: String,
                scanningScriptVersionString: String,
            ) = AdReportInternal(
                clientReport.clientReportId,
                sdkVersionString,
                scanningScriptVersionString,
                clientReport.flagOne,
                clientReport.flagTwo,
                clientReport.flagThree,
                clientReport.flagFour,
                clientReport.flagFive,
                clientReport.flagSix,
                clientReport.flagSeven,
                clientReport.tagsToReport,
                clientReport.isSampled
            )
        }
    }

    /**
     * The default value is the four-character text "null", which is what NULL_INSTANCE carries.
     */
    class ScanningConfigHolder(val value: String = "null")
    {
        /**
         * Only propertyId, metricsServer, crmPrcSrc and debugIdInapp are required;
         * ScanningConfigEncoder leaves out every nullable field that is null.
         */
        class ScanningConfig(
            val propertyId: PropertyId,
            val metricsServer: URL,
            val crmPrcSrc: ScanningScriptSource.Script.Parts,
            val adReporterEnabled: JsonValue?,
            val adReporterEndpoint: JsonValue?,
            val adProviders: JsonValue?,
            val debugIdInapp: Int,
            val debugEnabled: JsonValue?,
            val debugForceBlockOnLoad: JsonBoolean?,
            val enabled: JsonValue?,
            val errorsTagsToReport: JsonValue?,
            val exclusionScanningRules: JsonValue?,
            val malwarePassbackVariables: JsonValue?,
            val malwareScanningRules: JsonValue?,
            val mraidAutoCloseInterstitials: JsonValue?,
            val expandablesRate: JsonValue?,
            val samplingCreativeRate: JsonValue?,
            val scanningEnabled: JsonValue?,
        ) {
            companion object
        }

        companion object
        {
            val NULL_INSTANCE = ScanningConfigHolder()
        }
    }

    internal object AdReportEvaluator
    {
        // Returns a Failure at once if JavaScript is disabled or the report cannot be encoded.
        // Returns null once the JS call has been dispatched; in that case the outcome arrives
        // later through completionMayLock.
        fun generateAdReport(
            adReportInternal: AdReportInternal,
            webView: WebView,
            scanningScriptFilledPartially: ScriptSlices,
            completionMayLock: WebViewScanRunnable.ReportResultMapper,
        ): Result<Unit, Error>? =  if (webView.settings.javaScriptEnabled) {
            // The report is encoded, then turned into text. An error in either step becomes
            // ReportAdInternalGeneration.
            Digests.ParserFunctions.encodeJson(adReportInternal) { it.encodeReport() }
                .flatMap(Digests.ParserFunctions::decodeUtf8)
                .mapError(Error.ReportAdInternalGeneration.Companion::create).let {
                    when (it) {
                        is Result.Success -> {
                            val entryVariable = ScanningScriptSource.Salt.ReportNames.interfaceVarPostReport
                            val entryFunction = ScanningScriptSource.Salt.ReportNames.postReport
                            // The report JSON is inlined as the call argument. If window has no
                            // function under entryFunction, the script returns {}, and that falls
                            // into the JsonObject branch below, so the filled scanning script runs
                            // instead.
                            webView
                                .evaluateJavascript(
                                    "(function() {var $entryVariable = window[\"$entryFunction\"];" +
                                        "if (typeof $entryVariable === \"function\") {return $entryVariable(${it.value});} else {return {};}})();"
                                )
                                { scriptResult ->
                                    val result: Result<Unit, Error>? = try {
                                        // evaluateJavascript hands back the script's value
                                        // serialized as JSON text. A null callback value counts as
                                        // no result.
                                        val outcome: Result<Boolean, Error> = if (scriptResult != null) {
                                            JsonParser.parse(scriptResult)
                                                .mapError { Error.ReportAdIntegratedScriptResultDecodeError.create(it) }
                                                .flatMap { value ->
                                                    when (value) {
                                                        is JsonBoolean -> if (value.value) {
                                                            // A true result completes the report immediately
                                                            // with Success(Unit). A false result is reported as
                                                            // an unexpected type, named by its JsonBoolean
                                                            // class.
                                                            Result.Success(true)
                                                        } else {
                                                            Result.Failure(
                                                                Error.ReportAdIntegratedScriptUnexpectedResultType.create(
                                                                    value::class.java.name
                                                                )
                                                            )
                                                        }
                                                        is JsonObject -> {
                                                            // Any object result, including the {} fallback,
                                                            // fills the remaining script slices with this
                                                            // report. A slicing error is wrapped as
                                                            // ReportAdFailedWithError.
                                                            when (val filled = scanningScriptFilledPartially.createScript(adReportInternal)) {
                                                                is Result.Success -> {
                                                                    // Run the filled scanning script a bit later, turning any JS exception into a message
                                                                    val reportScript =
                                                                        "(function() {var res;try {res = ${filled.value.text}} catch(e) {var messageIfAny = e.message;if (messageIfAny !== undefined) {res = \"Unexpected JS error: \" + messageIfAny;} else {res = \"Unexpected JS error\";}}return res;})();"
                                                                    // The filled script is posted rather than evaluated
                                                                    // inline, so it runs in a later main-looper pass
                                                                    // after this callback has returned. The task is
                                                                    // given completionMayLock.
                                                                    mainHandler.postDelayed(
                                                                        EvaluateJavascriptTask(webView, reportScript, completionMayLock),
                                                                        toMillis(1.0).toLong()
                                                                    )
                                                                    // Success(false) marks the outcome as pending, so no
                                                                    // completion is sent from this callback.
                                                                    Result.Success(false)
                                                                }
                                                                is Result.Failure -> Result.Failure(
                                                                    Error.ReportAdFailedWithError.create(filled.error)
                                                                )
                                                            }
                                                        }
                                                        is JsonString -> {
                                                            // A string result carries the page's own error text.
                                                            // For example, a script that returns "timeout"
                                                            // yields ReportAdIntegratedScriptError with
                                                            // "timeout".
                                                            Result.Failure(
                                                                Error.ReportAdIntegratedScriptError.create(
                                                                    value.value
                                                                )
                                                            )
                                                        }
                                                        else -> Result.Failure(
                                                            Error.ReportAdIntegratedScriptUnexpectedResultType.create(
                                                                value::class.java.name
                                                            )
                                                        )
                                                    }
                                                }
                                        } else {
                                            Result.Failure(Error.ReportAdIntegratedScriptNoResult)
                                        }
                                        when (outcome) {
                                            // false: completion is left to the delayed script run
                                            is Result.Success -> if (outcome.value) Result.Success(Unit) else null
                                            is Result.Failure -> Result.Failure(outcome.error)
                                        }
                                    } catch (e: Throwable) {
                                        // Catches every Throwable from parsing or slicing, so the
                                        // callback still reports a Failure instead of throwing out
                                        // of the WebView callback.
                                        val unexpected = Error.Unexpected.create(e)
                                        // Logging is guarded separately, so a failure inside Log.e
                                        // cannot stop the Unexpected error from being delivered.
                                        try {
                                            Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                        } catch (ignored: Throwable) {
                                        }
                                        Result.Failure(unexpected)
                                    }
                                    // Null means completion is left to the delayed task, so this
                                    // callback fires completionMayLock at most once and only for
                                    // final outcomes.
                                    if (result != null) completionMayLock(result)
                                }
                            // The real outcome is asynchronous, so the caller gets null here and
                            // must wait for the callback.
                            null
                        }
                        is Result.Failure -> Result.Failure(it.error)
                    }
                }
        } else Result.Failure(Error.ReportAdWebViewJavaScriptDisabled)
    }
}
