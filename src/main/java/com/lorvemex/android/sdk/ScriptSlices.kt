/*
 * Prepares a monitoring script and a pair of slices, so that a per-report script can later be made
 * by splicing a generated scanning script between the slices. build must run first: it generates
 * the scanning script for ReportRequest.Empty and passes on that generator's error if it fails.
 * createScript then runs on the resulting instance for each AdReportInternal. The marker prefix
 * and postfix wrap only the monitoring script, never the per-report scripts.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.AdReporting.AdReportInternal
import com.lorvemex.android.sdk.AdReporting.ScanningScriptPayload

internal class ScriptSlices(
    val compiledScriptForWebViewToMonitor: Script,
    val scriptSlice0ForWebViewToReportAd: String,
    val scriptSlice1ForWebViewToReportAd: String
) {
    companion object ScriptSlicesFactory {
        fun build(
            markerPrefix: String,
            markerPostfix: String,
            slice0: String,
            slice1: String,
            slice2: String,
            inFirst: Boolean
        ): Result<ScriptSlices, Error> {
            val emptyPayload =
                ScanningScriptPayload.ScanningScriptBuilder.generateScript(ReportRequest.Empty)
            return when (emptyPayload) {
                is Result.Success -> {
                    val emptyPayloadScript = emptyPayload.value.script
                    // The message handler and the empty payload swap places depending on the mode;
                    // the report slices keep the scanning script where the handler went.
                    if (inFirst) {
                        Result.Success(
                            ScriptSlices(
                                Script(
                                    markerPrefix + slice0 + BridgeScript.Scripts.messageHandlerScript.script + slice1 +
                                            emptyPayloadScript + slice2 + markerPostfix
                                ),
                                slice0 + BridgeScript.Scripts.emptyScript.script + slice1,
                                slice2
                            )
                        )
                    } else {
                        // With inFirst false, the same slices give A+empty+B+handler+C inside the
                        // markers for monitoring, and A+report+B+emptyScript+C for each report.
                        Result.Success(
                            ScriptSlices(
                                Script(
                                    markerPrefix + slice0 + emptyPayloadScript + slice1 +
                                            BridgeScript.Scripts.messageHandlerScript.script + slice2 + markerPostfix
                                ),
                                slice0,
                                slice1 + BridgeScript.Scripts.emptyScript.script + slice2
                            )
                        )
                    }
                }
                is Result.Failure -> {
                    // The error comes from generating the empty-request script, and no slices are
                    // built.
                    Result.Failure(emptyPayload.error)
                }
            }
        }
    }

    /**
     * Generates the scanning script for this report and places it between the two stored slices. A
     * generator failure is returned unchanged and nothing is concatenated.
     */
    fun createScript(adReportInternal: AdReportInternal): Result<Script, Error> {
        return when (
            val dynamicScanningScript =
                ScanningScriptPayload.ScanningScriptBuilder.generateScript(ReportRequest.AdReportRequest(adReportInternal))
        ) {
            is Result.Success -> {
                Result.Success(
                    Script(
                        scriptSlice0ForWebViewToReportAd + dynamicScanningScript.value.script +
                                scriptSlice1ForWebViewToReportAd
                    )
                )
            }
            is Result.Failure -> {
                Result.Failure(dynamicScanningScript.error)
            }
        }
    }
}
