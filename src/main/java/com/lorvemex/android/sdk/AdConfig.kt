/*
 * AdConfig is an immutable snapshot of SDK settings, built by Factory.create from the user's
 * Settings and an optional remote ConfigResolver.Selection, with companion defaults filling every
 * gap. Several boolean flags are decided by comparing caller-supplied values against ratios from
 * the selection. The instance then feeds two consumers: buildScanningScriptUrl derives the script
 * location from scanningScriptServer and appInfo, and createConfigPair serializes metricsConfig
 * plus script markers into a ScanningConfigHolder. That holder is paired with the config itself.
 */
package com.lorvemex.android.sdk

import android.net.Uri
import com.lorvemex.android.sdk.AdReporting.ScanningConfigHolder
import java.net.MalformedURLException
import java.net.URL

/**
 * All properties are read-only vals set once by the constructor, so a built instance never
 * changes; Factory.create is the path shown here that fills them.
 */
internal class AdConfig(
    val appInfo: PropertyId,
    val isSampled: Boolean,
    val isInAppEnabled: Boolean,
    val configTimeToLive: RefreshInterval,
    val isErrorReportingEnabled: Boolean,
    val isIntegrationEnabled: Boolean,
    val isLoggingEnabled: Boolean,
    val reporterMode: AdReporter.Mode,
    val errorTagsToReport: Set<Error.ErrorCode>,
    val detectionMode: DetectionObserving.Mode,
    val isScanningEnabled: Boolean,
    val isDebugEnabled: Boolean,
    val isExclusionEnabled: Boolean,
    val isVirtualMemoryEnabled: Boolean,
    val isAdsSdkEnabled: Boolean,
    val isSlotMatching: Boolean,
    val isScanningInApp: Boolean,
    val integrationValues: IntArray,
    val sampleRate: Double,
    val isVirtualMemoryCheck: Boolean,
    val scanningThreshold: Double,
    val isInAppScanning: Boolean,
    val virtualMemoryThreshold: MemoryThreshold,
    val deviceMemoryThreshold: MemoryThreshold,
    val slotMatchingMode: SlotMatching.Holder.Mode,
    val exclusionPolicy: ExclusionPolicy,
    val exclusionInclude: UrlRegexMatcher,
    val exclusionExclude: UrlRegexMatcher,
    val errorReportUrl: URL,
    val integrationsList: Array<String>?,
    val configServer: URL,
    val scanningScriptServer: URL,
    val metricsConfig: MetricsConfig,
) {
    /**
     * Returns the same instance rather than a copy, so callers that store the result share this
     * object.
     */
    fun asBaseConfig(): AdConfig = this

    fun buildScanningScriptUrl(): URL {
        val scanningScriptUrl = Uri.parse(scanningScriptServer.toString()).buildUpon().apply {
            appendPath(appInfo.value)
            appendPath("sdk")
            // Scanning script API version
            appendPath("38")
            appendPath("wrap.js")
        }.build().toString()
        // If the built string cannot form a URL, the bare scanningScriptServer is returned, so
        // callers always get a URL and never see the exception.
        return try {
            URL(scanningScriptUrl)
        } catch (e: MalformedURLException) {
            scanningScriptServer
        }
    }

    /**
     * Never fails outward: any encoding error is swallowed and replaced by
     * ScanningConfigHolder.NULL_INSTANCE in the returned pair.
     */
    fun createConfigPair(markers: ScanningScriptSource.Script): ConfigPair {

        // Inside run, unqualified names resolve to metricsConfig properties, which is why the
        // return needs this@AdConfig to reach the outer instance.
        metricsConfig.run {
            // markers.crmPrcSrc is the one value taken from the script rather than from
            // metricsConfig. The as? cast turns a forceBlockOnLoad that is not a JsonBoolean into
            // null instead of throwing.
            val mainConfig = ScanningConfigHolder.ScanningConfig(
                appInfo,
                metricsServer,
                markers.crmPrcSrc,
                adReporterEnabled,
                adReporterEndpoint,
                adProviders,
                instanceId,
                blockOnLoad,
                forceBlockOnLoad as? JsonValue.JsonBoolean,
                enabled,
                errorsTagsToReport,
                exclusionScanningRules,
                malwarePassbackVariables,
                malwareScanningRules,
                mraidAutoCloseInterstitials,
                expandablesRate,
                samplingCreativeRate,
                scanningEnabled,
            )

            // Two fallible steps run in sequence: JSON encoding to bytes, then UTF-8 decoding to
            // text. A failure at either step is wrapped as ConfigInWebViewGeneratingFailed with
            // the underlying error.
            val encoded = Digests.encodeJson(
                mainConfig,
                ScanningConfigEncoder(),
            )
            val result = when (encoded) {
                is Result.Success -> when (val text = Digests.decodeUtf8(encoded.value)) {
                    is Result.Success -> Result.Success(ScanningConfigHolder(text.value))
                    is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.create(text.error))
                }
                is Result.Failure -> Result.Failure(Error.ConfigInWebViewGeneratingFailed.create(encoded.error))
            }

            // The failure built above is dropped here; only the substitution of NULL_INSTANCE is
            // visible to the caller.
            val configForAllWebViews = when (result) {
                is Result.Success -> result.value
                is Result.Failure -> ScanningConfigHolder.NULL_INSTANCE
            }

            return ConfigPair(
                baseConfig = this@AdConfig,
                configForAllWebViews = configForAllWebViews,
            )
        }
    }

    class ConfigPair(
        val baseConfig: AdConfig,
        val configForAllWebViews: ScanningConfigHolder,
    ) {
        /**
         * Shallow copy: asBaseConfig returns the same AdConfig, and the holder reference is
         * reused, so both pairs share their contents.
         */
        fun copy(): ConfigPair = ConfigPair(baseConfig.asBaseConfig(), configForAllWebViews)
    }

    /**
     * Carries values from the remote selection as raw JsonValue so they pass unchanged into the
     * scanning config. Every field except metricsServer and instanceId is null when create had no
     * selection.
     */
    class MetricsConfig(
        val metricsServer: URL,
        val instanceId: Int,
        val adProviders: JsonValue?,
        val forceBlockOnLoad: JsonValue?,
        val blockOnLoad: JsonValue.JsonBoolean?,
        val adReporterEnabled: JsonValue?,
        val adReporterEndpoint: JsonValue?,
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
        companion object {
        }
    }

    /**
     * Creates [AdConfig] objects and holds their defaults.
     */
    companion object Factory {

        /** The system property `lorvemex.server` (a base URL), when set, replaces the three hosts. */
        private fun server(default: String) = URL(System.getProperty("lorvemex.server") ?: default)

        /**
         * Declared with get(), so the system property is re-read on every access, unlike the plain
         * vals below, which are evaluated once when the companion initializes.
         */
        val DEFAULT_METRICS_SERVER get() = server("https://metrics.example/")

        val DEFAULT_REPORTER_MODE = AdReporter.Mode.WithSlotMatching

        val DEFAULT_DETECTION_MODE = DetectionObserving.Mode.Disabled

        val DEFAULT_CONFIG_SERVER get() = server("https://assets.example/")

        val DEFAULT_IN_APP_CONFIG_TTL = RefreshInterval.FixedInterval(3600.0)

        val DEFAULT_ERROR_TAGS = emptySet<Error.ErrorCode>()

        val DEFAULT_INTEGRATION_VALUES = intArrayOf()

        val DEFAULT_VIRTUAL_MEMORY_THRESHOLD = MemoryThreshold.None

        /**
         * Shares the same value as the virtual-memory default, so both thresholds default
         * identically.
         */
        val DEFAULT_DEVICE_MEMORY_THRESHOLD = DEFAULT_VIRTUAL_MEMORY_THRESHOLD

        val DEFAULT_SCANNING_SCRIPT_SERVER get() = server("https://assets.example/")

        val DEFAULT_EXCLUSION_POLICY = ExclusionPolicy.DisallowIncludeExclude

        val DEFAULT_EXCLUSION_INCLUDE = UrlRegexMatcher.EMPTY

        /**
         * Shares the same matcher as the include default.
         */
        val DEFAULT_EXCLUSION_EXCLUDE = DEFAULT_EXCLUSION_INCLUDE

        /**
         * Builds a config from user settings and an optional selection; with a null selection
         * every selection-derived field falls back to a default. The four Double values are only
         * compared against rates and thresholds.
         */
        fun create(
            user: Settings,
            selection: ConfigResolver.Selection?,
            instanceId: Int,
            sampleValue: Double,
            errorValue: Double,
            integrationValue: Double,
            scanValue: Double,
        ): AdConfig {
            // With a selection, retry defaults to Retry.InApp when its config has none, and the
            // endpoint prefers cdn over user.property. Without a selection, both take the same
            // fallbacks.
            val (retry: Retry, endpoint: PropertyId) =
                selection?.run { (config.retry ?: Retry.InApp) to (cdn ?: user.property) }
                    ?: (Retry.InApp to user.property)

            // A null result from Retry.resolve becomes 1.0. For example, a sampleValue of 0.4 then
            // makes isSampled true.
            val sampleRate = Retry.resolve(retry, user.tag, selection?.config?.backoff) ?: 1.0

            val isInAppEnabled =
                Retry.resolve(retry, user.httpCache, selection?.config?.strict) ?: true

            // Strict less-than: a sampleValue equal to the rate is not sampled, and a rate of 0.0
            // samples no non-negative value.
            val isSampled = sampleValue < sampleRate

            val forceBlockOnLoad =
                Retry.resolve(retry, user.forceBlockOnLoad, selection?.config?.ruleA)
            val blockOnLoad = user.blockOnLoad

            val reporterMode = user.adReporter ?: DEFAULT_REPORTER_MODE
            val detectionMode = user.detectionObserving ?: DEFAULT_DETECTION_MODE

            // Slot matching is on if the reporter mode is WithSlotMatching or the detection mode
            // is anything but Disabled. So the defaults (WithSlotMatching reporter, Disabled
            // detection) give Automatic. Both when expressions list every case without else, so a
            // new enum or subclass case forces an update here.
            val slotMatchingFlag = when (reporterMode) {
                AdReporter.Mode.WithSlotMatching -> true
                AdReporter.Mode.WithoutSlotMatching -> false
            } || when (detectionMode) {
                is DetectionObserving.Mode.WithSlotMatching, is DetectionObserving.Mode.WithoutSlotMatching -> true
                is DetectionObserving.Mode.Disabled -> false
            }
            val slotMatchingMode = if (slotMatchingFlag) {
                SlotMatching.Holder.Mode.Automatic
            } else {
                SlotMatching.Holder.Mode.Disabled
            }

            // The config server always comes from the default (or the system property), never from
            // the selection, unlike the two hosts below.
            val configServerHost = DEFAULT_CONFIG_SERVER
            val scanningScriptHost = selection?.config?.baseUrl ?: DEFAULT_SCANNING_SCRIPT_SERVER
            val reportServerHost = selection?.config?.reportUrl ?: DEFAULT_METRICS_SERVER

            val reportServerUrl = reportServerHost.toString().run {
                Uri.parse(this).buildUpon().apply {
                    appendPath("werror")
                }
            }.build().toString()
            // Falls back to the unsuffixed host if the built string is not a valid URL.
            val reportServer = try {
                URL(reportServerUrl)
            } catch (e: MalformedURLException) {
                reportServerHost
            }

            val metricsConfig = MetricsConfig(
                metricsServer = reportServerHost,
                instanceId = instanceId,
                adProviders = selection?.config?.ruleB,
                forceBlockOnLoad = forceBlockOnLoad,
                blockOnLoad = blockOnLoad,
                adReporterEnabled = selection?.config?.ruleC,
                adReporterEndpoint = selection?.config?.ruleD,
                enabled = selection?.config?.ruleE,
                errorsTagsToReport = selection?.config?.ruleF,
                exclusionScanningRules = selection?.config?.ruleG,
                malwarePassbackVariables = selection?.config?.ruleH,
                malwareScanningRules = selection?.config?.ruleI,
                mraidAutoCloseInterstitials = selection?.config?.ruleJ,
                expandablesRate = selection?.config?.ruleK,
                samplingCreativeRate = selection?.config?.ruleL,
                scanningEnabled = selection?.config?.ruleM,
            )

            // The ratio checks default to 0.0, so without a selection, error reporting,
            // integration, scanning and debug stay off for any non-negative input. Scanning and
            // debug share scanValue against different limits. The sampleRate field comes from
            // scale (default 0.0025), not from the local sampleRate used for isSampled.
            // scanningThreshold reads the same scale value.
            return AdConfig(
                appInfo = endpoint,
                isSampled = isSampled,
                isInAppEnabled = isInAppEnabled,
                configTimeToLive = selection?.config?.timing ?: DEFAULT_IN_APP_CONFIG_TTL,
                isErrorReportingEnabled = errorValue < (selection?.config?.minRatio ?: 0.0),
                isIntegrationEnabled = integrationValue < (selection?.config?.maxRatio ?: 0.0),
                isLoggingEnabled = selection?.config?.enabled ?: true,
                reporterMode = reporterMode,
                errorTagsToReport = selection?.config?.errorCodes ?: DEFAULT_ERROR_TAGS,
                detectionMode = detectionMode,
                isScanningEnabled = scanValue < (selection?.config?.threshold ?: 0.0),
                isDebugEnabled = scanValue < (selection?.config?.delay ?: 0.0),
                isExclusionEnabled = selection?.config?.secure ?: true,
                isVirtualMemoryEnabled = selection?.config?.verbose ?: false,
                isAdsSdkEnabled = selection?.config?.debug ?: false,
                isSlotMatching = selection?.config?.logging ?: false,
                isScanningInApp = selection?.config?.tracing ?: false,
                integrationValues = selection?.config?.buckets ?: DEFAULT_INTEGRATION_VALUES,
                sampleRate = selection?.config?.scale ?: 0.0025,
                isVirtualMemoryCheck = selection?.config?.persist ?: true,
                scanningThreshold = selection?.config?.scale ?: 0.0025,
                isInAppScanning = selection?.config?.metrics ?: true,
                virtualMemoryThreshold = selection?.config?.fallbackEndpoint ?: DEFAULT_VIRTUAL_MEMORY_THRESHOLD,
                deviceMemoryThreshold = selection?.config?.endpoint ?: DEFAULT_DEVICE_MEMORY_THRESHOLD,
                slotMatchingMode = slotMatchingMode,
                exclusionPolicy = selection?.config?.mode ?: DEFAULT_EXCLUSION_POLICY,
                exclusionInclude = selection?.config?.limitsB ?: DEFAULT_EXCLUSION_INCLUDE,
                exclusionExclude = selection?.config?.limitsA ?: DEFAULT_EXCLUSION_EXCLUDE,
                errorReportUrl = reportServer,
                integrationsList = selection?.selectedAdditionalConfigs,
                configServer = configServerHost,
                scanningScriptServer = scanningScriptHost,
                metricsConfig = metricsConfig,
            )
        }

        // Calling this loads the class and initializes the defaults.
        fun prewarm() {}
    }
}
