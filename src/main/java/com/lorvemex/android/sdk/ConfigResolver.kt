/*
 * Resolves one layered Settings object from weighted groups of optional additional configs.
 * resolve first checks that each non-null key named in groups exists in additionalConfigs. It then
 * picks at most one option per group by scaling the group's total weight with rate, and drops
 * options whose include/exclude filters reject the runtime Environment. Finally it folds the
 * surviving entries' Settings over common in group order. The nested classes are the data these
 * steps read, and Selection carries the result.
 */
package com.lorvemex.android.sdk

import java.net.URL

/**
 * groups and additionalConfigs may be null and resolve treats them as empty, so with no groups the
 * result is common unchanged, no cdn and an empty key array.
 */
internal class ConfigResolver(
    val common: Settings,
    val groups: List<List<WeightedOption>>?,
    val additionalConfigs: Map<String, ConfigEntry>?
) {
    companion object {}

    /**
     * cdn is the last non-null cdn among applied entries, config is the merged Settings, and
     * selectedAdditionalConfigs lists the applied keys in group order.
     */
    internal class Selection(
        val cdn: PropertyId?,
        val config: Settings,
        val selectedAdditionalConfigs: Array<String>
    )

    /**
     * rate scales each group's total weight; at a rate of 1 or more no running sum exceeds the
     * target, so each group falls back to its last option.
     */
    fun resolve(
        rate: Double,
        runtimeEnvironment: Environment
    ) : Result<Selection, Error> {
        val groups : List<List<WeightedOption>> = groups ?: emptyList()
        val additionalConfigs : Map<String, ConfigEntry> = additionalConfigs ?: emptyMap()

        /**
         * The first non-null key absent from additionalConfigs fails the whole call before any
         * selection; null keys pass this check and later contribute nothing.
         */
        val missingAdditionalConfig: String? = groups.asSequence().flatMap {
            it.asSequence()
        }.map {
            it.key
        }.find {
            it != null && it !in additionalConfigs.keys
        }

        if (missingAdditionalConfig != null) {
            return Result.Failure(Error.ConfigCDNResolutionMissingAdditionalConfig1.create(missingAdditionalConfig))
        }

        data class Option(val additionalConfig: String?, val filters: FilterPair?)

        val options: MutableList<Option> = mutableListOf()

        val targetValue = rate
        // Per group, pick the first option whose cumulative weight exceeds the scaled rate; fall back to the last one.
        groups.forEach {
            val sumWeights = it.map { it.weight }.sum()
            // Example: weights 1 and 3 with rate 0.5 give a target of 2; the accumulator reaches
            // 1, which is not above 2, then 4, so the second option wins. A target equal to a
            // running sum does not select, because the comparison is strict.
            val scaledTargetValue = sumWeights * targetValue
            var accumulator = 0.toDouble()
            val selected = it.firstNotNullOfOrNull {
                accumulator += it.weight
                if (scaledTargetValue < accumulator) {
                    Option(it.key, it.filters)
                } else {
                    null
                }
            }

            when (selected) {
                // Nothing passed the strict test, as happens for an empty group, all-zero weights
                // or a rate of 1 or more; the last option is used then, unless its key is null.
                null -> {
                    val lastOption = it.lastOrNull()
                    if (lastOption != null) {
                        lastOption.key?.let { key ->
                            options.add(Option(key, lastOption.filters))
                        }
                    }
                }

                else -> {
                    // A chosen option with a null key adds nothing, so that group contributes no
                    // layer.
                    selected.additionalConfig?.let {
                        options.add(selected)
                    }
                }
            }
        }


        /**
         * An option stays when its include filter, if present, matches the environment and its
         * exclude filter, if present, does not; an option with no FilterPair, or with both sides
         * null, always stays.
         */
        val selectedOptions = options.filter {
            val filter = it.filters
            return@filter if (filter !== null) {
                val include = filter.include
                val exclude = filter.exclude
                ((include?.let(runtimeEnvironment::matches) ?: true) &&
                 (exclude?.let(runtimeEnvironment::matches) ?: false).not())
            } else true
        }

        /**
         * cdn follows the same rule as the settings fields: the last applied entry with a non-null
         * cdn wins, and it stays null if none names one.
         */
        var cdn : PropertyId? = null

        /**
         * Each applied entry overrides field by field: a non-null field replaces the running value
         * and a null field keeps it, so common supplies only what no selected entry sets.
         */
        var result = common
        var priorError : Error.ConfigCDNResolutionMissingAdditionalConfig2? = null
        val selectedAdditionalConfigs = selectedOptions.map {
            val additionalConfigKey = it.additionalConfig

            val additionalConfiguration = additionalConfigs[additionalConfigKey]
            if (additionalConfiguration == null) {
                // Only the first missing key is reported; later misses just add placeholders, and
                // the failure below returns before any placeholder can reach a Selection.
                if (priorError == null) {
                    priorError = Error.ConfigCDNResolutionMissingAdditionalConfig2.create(additionalConfigKey!!)
                }
                return@map "<Error>"
            }

            cdn = additionalConfiguration.cdn ?: cdn

            result = Settings(
                baseUrl = additionalConfiguration.settings.baseUrl ?: result.baseUrl,
                enabled = additionalConfiguration.settings.enabled ?: result.enabled,
                retry = additionalConfiguration.settings.retry ?: result.retry,
                timing = additionalConfiguration.settings.timing ?: result.timing,
                minRatio = additionalConfiguration.settings.minRatio ?: result.minRatio,
                maxRatio = additionalConfiguration.settings.maxRatio ?: result.maxRatio,
                errorCodes = additionalConfiguration.settings.errorCodes ?: result.errorCodes,
                threshold = additionalConfiguration.settings.threshold ?: result.threshold,
                delay = additionalConfiguration.settings.delay ?: result.delay,
                verbose = additionalConfiguration.settings.verbose ?: result.verbose,
                backoff = additionalConfiguration.settings.backoff ?: result.backoff,
                strict = additionalConfiguration.settings.strict ?: result.strict,
                limitsA = additionalConfiguration.settings.limitsA ?: result.limitsA,
                limitsB = additionalConfiguration.settings.limitsB ?: result.limitsB,
                mode = additionalConfiguration.settings.mode ?: result.mode,
                debug = additionalConfiguration.settings.debug ?: result.debug,
                logging = additionalConfiguration.settings.logging ?: result.logging,
                tracing = additionalConfiguration.settings.tracing ?: result.tracing,
                metrics = additionalConfiguration.settings.metrics ?: result.metrics,
                secure = additionalConfiguration.settings.secure ?: result.secure,
                buckets = additionalConfiguration.settings.buckets ?: result.buckets,
                scale = additionalConfiguration.settings.scale ?: result.scale,
                persist = additionalConfiguration.settings.persist ?: result.persist,
                endpoint = additionalConfiguration.settings.endpoint ?: result.endpoint,
                fallbackEndpoint = additionalConfiguration.settings.fallbackEndpoint ?: result.fallbackEndpoint,
                reportUrl = additionalConfiguration.settings.reportUrl ?: result.reportUrl,
                ruleA = additionalConfiguration.settings.ruleA ?: result.ruleA,
                ruleB = additionalConfiguration.settings.ruleB ?: result.ruleB,
                ruleC = additionalConfiguration.settings.ruleC ?: result.ruleC,
                ruleD = additionalConfiguration.settings.ruleD ?: result.ruleD,
                ruleE = additionalConfiguration.settings.ruleE ?: result.ruleE,
                ruleF = additionalConfiguration.settings.ruleF ?: result.ruleF,
                ruleG = additionalConfiguration.settings.ruleG ?: result.ruleG,
                ruleH = additionalConfiguration.settings.ruleH ?: result.ruleH,
                ruleI = additionalConfiguration.settings.ruleI ?: result.ruleI,
                ruleJ = additionalConfiguration.settings.ruleJ ?: result.ruleJ,
                ruleK = additionalConfiguration.settings.ruleK ?: result.ruleK,
                ruleL = additionalConfiguration.settings.ruleL ?: result.ruleL,
                ruleM = additionalConfiguration.settings.ruleM ?: result.ruleM
            )

            // The key is non-null here because options only receive options with non-null keys.
            return@map additionalConfigKey!!
        }

        if (priorError != null) {
            return Result.Failure(priorError!!)
        }

        val selection = Selection(cdn, result, selectedAdditionalConfigs.toTypedArray())
        return Result.Success(selection)
    }

    /**
     * One choice within a group; weight is its share of the group's summed weights, and a null key
     * makes the choice apply nothing.
     */
    internal class WeightedOption(
        val key: String?,
        val weight: Double,
        val filters: FilterPair?,
    ) {
        companion object
    }

    /**
     * resolve tests each side with Environment.matches and skips a null side, so the no-argument
     * form filters nothing out.
     */
    internal class FilterPair(
        val include: NamedSettings?,
        val exclude: NamedSettings?
    ) {
        constructor() : this(null, null)
        companion object
    }

    /**
     * An override stored in additionalConfigs; fields of settings left null inherit from common or
     * from earlier applied entries.
     */
    internal class ConfigEntry(
        val cdn: PropertyId?,
        val settings: Settings
    ) {
        companion object
    }

    /**
     * Passed whole to Environment.matches as an include or exclude condition.
     */
    internal class NamedSettings(
        val name: String?,
        val settings: DeviceInfo?
    ) {
        constructor() : this(null, null)
        companion object
    }

    /**
     * All fields are nullable, and the no-argument constructor leaves every one null.
     */
    internal class DeviceInfo(
        val version: String?,
        val build: String?,
        val platform: String?,
        val locale: String?,
        val code: Int?,
        val region: String?,
        val carrier: String?,
        val model: String?,
        val os: String?,
        val osVersion: String?,
    ) {

        constructor() : this(
            null, null, null,
            null, null, null,
            null, null, null,
            null
        )

        companion object
    }

    /**
     * Every field is nullable so one type serves as the full base and as a partial override;
     * resolve rebuilds all fields in its merge, so a field added here must also be passed in that
     * Settings call.
     */
    class Settings(
        val baseUrl: URL?,
        val enabled: Boolean?,
        val retry: Retry?,
        val timing: RefreshInterval?,
        val minRatio: Double?,
        val maxRatio: Double?,
        val errorCodes: Set<Error.ErrorCode>?,
        val threshold: Double?,
        val delay: Double?,
        val verbose: Boolean?,
        val backoff: Double?,
        val strict: Boolean?,
        val limitsA: UrlRegexMatcher?,
        val limitsB: UrlRegexMatcher?,
        val mode: ExclusionPolicy?,
        val debug: Boolean?,
        val logging: Boolean?,
        val tracing: Boolean?,
        val metrics: Boolean?,
        val secure: Boolean?,

        val buckets: IntArray?,
        val scale: Double?,
        val persist: Boolean?,
        val endpoint: MemoryThreshold?,
        val fallbackEndpoint: MemoryThreshold?,
        val reportUrl: URL?,
        val ruleA: JsonValue?,
        val ruleB: JsonValue?,
        val ruleC: JsonValue?,
        val ruleD: JsonValue?,
        val ruleE: JsonValue?,
        val ruleF: JsonValue?,
        val ruleG: JsonValue?,
        val ruleH: JsonValue?,
        val ruleI: JsonValue?,
        val ruleJ: JsonValue?,
        val ruleK: JsonValue?,
        val ruleL: JsonValue?,
        val ruleM: JsonValue?
    ) {
        companion object
    }
}
