/*
 * Describes an error or report record that is sent with the source "InApp.Android", a property id
 * and a tag derived from that id. fromError builds a record only when the error's tags overlap the
 * config's errorTagsToReport, while fromReport wraps any Report. Both factories leave ttl null.
 */
package com.lorvemex.android.sdk

internal class Werror(
    val label: String,
    val src: String,
    val message: JsonValue,
    val propertyId: PropertyId,
    val prefixedTPId: String,
    val count: UInt,
    val ttl: UInt?
) {
    companion object Factory {
        fun fromError(error: Error, config: AdConfig, count: UInt): Werror? =
            if (config.errorTagsToReport.intersect(error.tags).isNotEmpty()) {
                val propertyId = config.appInfo
                Werror(
                    label = error.label,
                    src = "InApp.Android",
                    message = error.json,
                    propertyId = propertyId,
                    prefixedTPId = propertyTag(propertyId),
                    count = count,
                    ttl = null
                )
            } else {
                null
            }

        fun fromReport(report: Report, propertyId: PropertyId, count: UInt): Werror {
            return Werror(
                label = report.label,
                src = "InApp.Android",
                message = report.message,
                propertyId = propertyId,
                prefixedTPId = propertyTag(propertyId),
                count = count,
                ttl = null
            )
        }

        /**
         * Encodes "value//label/:heightxwidth" via utf8ToBase64, replacing a null label, height or
         * width with "in-app-unknown" or 0.0. For example, property value p with an all-null slot
         * gives "p//in-app-unknown/:0.0x0.0" before encoding. If encoding fails, the key is the
         * literal "not_established".
         */
        private fun computeKey(slot: SlotInfo, propertyId: PropertyId): String {
            return when (val result = Digests.ParserFunctions.utf8ToBase64(
                "${propertyId.value}//" +
                        "${slot.label ?: "in-app-unknown"}/" +
                        ":${slot.height ?: 0.0}x${slot.width ?: 0.0}"
            )) {
                is Result.Success -> {
                    result.value
                }
                is Result.Failure -> {
                    "not_established"
                }
            }
        }

        /**
         * The slot here is fixed, so the tag depends only on propertyId and is "wt_" plus that
         * property's key.
         */
        private fun propertyTag(propertyId: PropertyId): String =
            "wt_${computeKey(SlotInfo("in-app-unknown", 0.0, 0.0), propertyId)}"

        class SlotInfo(
            val label: String?,
            val width: Double?,
            val height: Double?,
        )
    }
}
