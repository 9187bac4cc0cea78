package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.AdReporting.ScanningConfigHolder
import com.lorvemex.android.sdk.JsonValue.JsonArray
import com.lorvemex.android.sdk.JsonValue.JsonObject

/**
 * Implemented as a function type, so callers invoke it as encoder(config).
 */
internal class ScanningConfigEncoder : (ScanningConfigHolder.ScanningConfig) -> JsonObject {

    @Suppress("LongMethod", "ComplexMethod")
    override fun invoke(config: ScanningConfigHolder.ScanningConfig) = JsonObject(
        buildMap<String, JsonValue> {
            put("propertyId", config.propertyId.value.jsonValue)
            // The URL is written in its toString form.
            put("metricsServer", config.metricsServer.toString().jsonValue)
            // The JSON keys are the contract with the script and do not always match the property
            // names. In crm, start is written as "code" and end as "text". In src, firstCount
            // through fourthCount become "_4" to "_7" and fifthCount becomes "main". _2 and _3
            // become arrays of doubles.
            put(
                "crm_prc_src", JsonObject(
                    mapOf(
                        "crm" to JsonObject(
                            mapOf(
                                "use" to config.crmPrcSrc.crm.use.jsonValue,
                                "_in" to config.crmPrcSrc.crm._in.jsonValue,
                                "out" to config.crmPrcSrc.crm.out.jsonValue,
                                "leave" to config.crmPrcSrc.crm.leave.jsonValue,
                                "place" to config.crmPrcSrc.crm.place.jsonValue,
                                "code" to config.crmPrcSrc.crm.start.toUInt().toDouble().jsonValue,
                                "text" to config.crmPrcSrc.crm.end.toUInt().toDouble().jsonValue,
                            )
                        ),
                        "prc" to JsonObject(
                            mapOf(
                                "con" to config.crmPrcSrc.prc.con.jsonValue,
                                "left" to config.crmPrcSrc.prc.left.jsonValue,
                                "right" to config.crmPrcSrc.prc.right.jsonValue,
                                "nl" to config.crmPrcSrc.prc.nl.jsonValue,
                                "cr" to config.crmPrcSrc.prc.cr.jsonValue,
                                "space" to config.crmPrcSrc.prc.space.jsonValue,
                                "tab" to config.crmPrcSrc.prc.tab.jsonValue,
                                "word" to config.crmPrcSrc.prc.word.jsonValue,
                            )
                        ),
                        "src" to JsonObject(
                            mapOf(
                                "_0" to config.crmPrcSrc.src._0.jsonValue,
                                "_1" to config.crmPrcSrc.src._1.jsonValue,
                                "_2" to JsonArray(
                                    config.crmPrcSrc.src._2.map<Int, JsonValue> { it.toDouble().jsonValue }.toTypedArray()
                                ),
                                "_3" to JsonArray(
                                    config.crmPrcSrc.src._3.map<Int, JsonValue> { it.toDouble().jsonValue }.toTypedArray()
                                ),
                                "_4" to config.crmPrcSrc.src.firstCount.toUInt().toDouble().jsonValue,
                                "_5" to config.crmPrcSrc.src.secondCount.toUInt().toDouble().jsonValue,
                                "_6" to config.crmPrcSrc.src.thirdCount.toUInt().toDouble().jsonValue,
                                "_7" to config.crmPrcSrc.src.fourthCount.toUInt().toDouble().jsonValue,
                                "main" to config.crmPrcSrc.src.fifthCount.toUInt().toDouble().jsonValue,
                                "alt" to config.crmPrcSrc.src.alt.jsonValue,
                            )
                        ),
                    )
                )
            )
            // Each optional setting is added only when present, and its JsonValue is passed
            // through unchanged.
            config.adReporterEnabled?.let { put("adReporter_enabled", it) }
            config.adReporterEndpoint?.let { put("adReporter_endpoint", it) }
            config.adProviders?.let { put("adProviders", it) }
            // Always written. Because of toUInt, a debugIdInapp of -1 is written as 4294967295.0,
            // not -1.0.
            put("debug_id_inapp", config.debugIdInapp.toUInt().toDouble().jsonValue)
            config.debugEnabled?.let { put("debug_enabled", it) }
            // Typed as JsonBoolean? rather than JsonValue?, so only a boolean can appear under
            // this key.
            config.debugForceBlockOnLoad?.let { put("debug_forceBlock_onLoad", it) }
            config.enabled?.let { put("enabled", it) }
            config.errorsTagsToReport?.let { put("errors_tagsToReport", it) }
            config.exclusionScanningRules?.let { put("exclusion_scanning_rules", it) }
            config.malwarePassbackVariables?.let { put("malware_passback_variables", it) }
            config.malwareScanningRules?.let { put("malware_scanning_rules", it) }
            config.mraidAutoCloseInterstitials?.let { put("mraid_autoCloseInterstitials", it) }
            config.expandablesRate?.let { put("expandables_rate", it) }
            config.samplingCreativeRate?.let { put("sampling_creative_rate", it) }
            config.scanningEnabled?.let { put("scanning_enabled", it) }
        }
    )
}
