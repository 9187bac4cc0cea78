/*
 * Builds labelled JSON reports. initReport bundles the environment, four random values and the
 * encoded config under the label "InAppInit". detectionSubmit wraps a payload string under
 * "InAppDetectionSubmit". Each Report is just a label plus a JsonObject, which Werror.fromReport
 * copies into a Werror without any filtering.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue.JsonNumber
import com.lorvemex.android.sdk.JsonValue.JsonObject

internal class Report(val label: String, val message: JsonObject) {
    class ReportFactory {

        fun initReport(
            environment: Environment,
            inAppEnableRandom: Double,
            inAppInitSamplingRandom: Double,
            inAppDetectionObservingRandom: Double,
            configRandom: Double,
            config: AdConfig
        ): Result<Report, Error> {
            // The Result here is always Success, and "additionalConfigsRandomOverride" is always
            // sent as JSON null.
            return Result.success(Report(
                "InAppInit", JsonObject(
                    mapOf(
                        "environment" to Environment.encodeEnvironment(
                            environment
                        ),
                        "inAppEnableRandom" to JsonNumber(inAppEnableRandom),
                        "inAppInitSamplingRandom" to JsonNumber(inAppInitSamplingRandom),
                        "inAppDetectionObservingRandom" to JsonNumber(inAppDetectionObservingRandom),
                        "configRandom" to JsonNumber(configRandom),
                        "additionalConfigsRandomOverride" to JsonValue.NULL,
                        "config" to AdConfig.encodeConfig(config)
                    )
                )
            ))
        }

        /**
         * Returns a plain Report rather than a Result, so callers need no failure branch.
         */
        fun detectionSubmit(detectionReportPayload: String): Report {
            return Report(
                "InAppDetectionSubmit", JsonObject(
                    @Suppress("UNCHECKED_CAST") (MapHelper.singletonMap(detectionReportPayload, "payload") as Map<String, JsonValue>)
                )
            )
        }
    }
}
