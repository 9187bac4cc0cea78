package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue.JsonArray
import com.lorvemex.android.sdk.JsonValue.JsonBoolean
import com.lorvemex.android.sdk.JsonValue.JsonNull
import com.lorvemex.android.sdk.JsonValue.JsonNumber
import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.JsonValue.JsonString
import java.net.MalformedURLException
import java.net.URL

// The config decoders (JSON -> settings) and the JSON encoders of the error reports. A config
// object's keys are the names of the fields of ConfigResolver.Settings; an absent key is null
// (inherit). A value of the wrong JSON type throws ParserDecoding, like the CDN decoder.

/** Reads `name` from `fields`; the type description stays on the backtrace while it is decoded. */
private inline fun <T> Digests.Backtrace.field(
    fields: Map<String, JsonValue>, name: String, type: Class<*>, decode: (JsonValue) -> T,
): T? {
    // The name and type are recorded on the backtrace's entries, so a decode error shows the path
    // to the bad field.
    val json = ParamRecorder.recordAndGet<JsonValue>(name, type, entries, fields, name)
    // An absent key gives null without calling decode; a JSON null reaches decode as JsonNull.
    val value = json?.let(decode)
    // Not reached when decode throws, so the entry for the failing field stays in the backtrace
    // that goes with the error.
    entries.removeLastOrNull()
    return value
}

/**
 * When the JSON has another type, safeCast fails, which gives the ParserDecoding rule above.
 */
private fun Digests.Backtrace.number(json: JsonValue) = Digests.safeCast<JsonNumber>(json, this).value
private fun Digests.Backtrace.boolean(json: JsonValue) = Digests.safeCast<JsonBoolean>(json, this).value
private fun Digests.Backtrace.string(json: JsonValue) = Digests.safeCast<JsonString>(json, this).value
private fun Digests.Backtrace.array(json: JsonValue) = Digests.safeCast<JsonArray>(json, this).values

/**
 * A string that is not a URL becomes ParserDecoding carrying the JSON value, the backtrace and the
 * MalformedURLException.
 */
private fun Digests.Backtrace.url(json: JsonValue): URL = string(json).let {
    try {
        URL(it)
    } catch (e: MalformedURLException) {
        throw Error.ParserDecoding.create(json, this, e)
    }
}

/** A number is a maximum, null is no threshold. */
private fun Digests.Backtrace.threshold(json: JsonValue): MemoryThreshold =
    if (json is JsonNull) MemoryThreshold.None else MemoryThreshold.Max(number(json))

/** An array of regular expressions, each matched anywhere in a slot name. */
private fun Digests.Backtrace.regexes(json: JsonValue) = UrlRegexMatcher(array(json).map {
    // One pattern that does not compile fails the whole array, with the compile error as the
    // cause.
    when (val pattern = Digests.compileRegex(string(it))) {
        is Result.Success -> UrlRegexMatcher.UrlRegex(pattern.value)
        is Result.Failure -> throw Error.ParserDecoding.create(it, this, pattern.error)
    }
}.toTypedArray())

/**
 * Every field is optional, but a field that is present with the wrong kind throws, e.g. "enabled":
 * "yes" or "retry": "never".
 */
internal fun decodeConfig(json: JsonObject, backtrace: Digests.Backtrace): ConfigResolver.Settings = backtrace.run {
    val f = json.fields
    // Object classes (java.lang.Double, java.lang.Boolean) rather than primitives, because each
    // decoded field is nullable.
    val d = Double::class.javaObjectType
    val b = Boolean::class.javaObjectType
    // Rule fields keep the raw JSON value of any type, including JsonNull.
    val rule = { name: String -> field(f, name, JsonValue::class.java) { it } }
    ConfigResolver.Settings(
        baseUrl = field(f, "baseUrl", URL::class.java) { url(it) },
        enabled = field(f, "enabled", b) { boolean(it) },
        retry = field(f, "retry", Retry::class.java) {
            // Only "inApp" and "remote" are accepted; any other string throws with Retry as the
            // expected type.
            when (string(it)) {
                "inApp" -> Retry.InApp
                "remote" -> Retry.Remote
                else -> throw Error.ParserDecoding.create(it, this, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(Retry::class.java), it.javaClass))
            }
        },
        // Seconds between refreshes; null means the config is never refreshed.
        timing = field(f, "timing", RefreshInterval::class.java) {
            // A JSON null gives NoInterval, which differs from an absent key: that gives null and
            // inherits the value.
            if (it is JsonNull) RefreshInterval.NoInterval else RefreshInterval.FixedInterval(number(it))
        },
        minRatio = field(f, "minRatio", d) { number(it) },
        maxRatio = field(f, "maxRatio", d) { number(it) },
        errorCodes = field(f, "errorCodes", Set::class.java) { codes -> array(codes).map { Error.ErrorCode(string(it)) }.toSet() },
        threshold = field(f, "threshold", d) { number(it) },
        delay = field(f, "delay", d) { number(it) },
        verbose = field(f, "verbose", b) { boolean(it) },
        backoff = field(f, "backoff", d) { number(it) },
        strict = field(f, "strict", b) { boolean(it) },
        limitsA = field(f, "limitsA", UrlRegexMatcher::class.java) { regexes(it) },
        limitsB = field(f, "limitsB", UrlRegexMatcher::class.java) { regexes(it) },
        mode = field(f, "mode", ExclusionPolicy::class.java) { mode ->
            string(mode).let { name -> ExclusionPolicy.values().firstOrNull { it.name == name } }
                ?: throw Error.ParserDecoding.create(mode, this, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(ExclusionPolicy::class.java), mode.javaClass))
        },
        debug = field(f, "debug", b) { boolean(it) },
        logging = field(f, "logging", b) { boolean(it) },
        tracing = field(f, "tracing", b) { boolean(it) },
        metrics = field(f, "metrics", b) { boolean(it) },
        secure = field(f, "secure", b) { boolean(it) },
        buckets = field(f, "buckets", IntArray::class.java) { buckets -> array(buckets).map { number(it).toInt() }.toIntArray() },
        scale = field(f, "scale", d) { number(it) },
        persist = field(f, "persist", b) { boolean(it) },
        endpoint = field(f, "endpoint", MemoryThreshold::class.java) { threshold(it) },
        fallbackEndpoint = field(f, "fallbackEndpoint", MemoryThreshold::class.java) { threshold(it) },
        reportUrl = field(f, "reportUrl", URL::class.java) { url(it) },
        // The scanning script's own settings are passed on to it as given.
        ruleA = rule("ruleA"), ruleB = rule("ruleB"), ruleC = rule("ruleC"), ruleD = rule("ruleD"),
        ruleE = rule("ruleE"), ruleF = rule("ruleF"), ruleG = rule("ruleG"), ruleH = rule("ruleH"),
        ruleI = rule("ruleI"), ruleJ = rule("ruleJ"), ruleK = rule("ruleK"), ruleL = rule("ruleL"),
        ruleM = rule("ruleM"),
    )
}

/** An environment rule: `{"name": sdk version, "settings": {device fields}}`, both optional. */
internal fun decodeEnvironment(json: JsonObject, backtrace: Digests.Backtrace): ConfigResolver.NamedSettings = backtrace.run {
    // Both keys are optional, so an empty object gives a rule with no name and no settings.
    val s = String::class.java
    ConfigResolver.NamedSettings(
        name = field(json.fields, "name", s) { string(it) },
        settings = field(json.fields, "settings", ConfigResolver.DeviceInfo::class.java) { device ->
            val f = Digests.safeCast<JsonObject>(device, this).fields
            // Every device field may be absent; code is read as a number and truncated, e.g. 12.7
            // becomes 12.
            ConfigResolver.DeviceInfo(
                version = field(f, "version", s) { string(it) },
                build = field(f, "build", s) { string(it) },
                platform = field(f, "platform", s) { string(it) },
                locale = field(f, "locale", s) { string(it) },
                code = field(f, "code", Int::class.javaObjectType) { number(it).toInt() },
                region = field(f, "region", s) { string(it) },
                carrier = field(f, "carrier", s) { string(it) },
                model = field(f, "model", s) { string(it) },
                os = field(f, "os", s) { string(it) },
                osVersion = field(f, "osVersion", s) { string(it) },
            )
        },
    )
}

/**
 * The same conversion as Error details: null becomes JsonNull and numbers become doubles.
 */
private fun Any?.toJson(): JsonValue = Error.toJson(this)

/**
 * Null values are written as JSON null, not left out.
 */
private fun jsonObject(vararg pairs: Pair<String, Any?>) = JsonObject(pairs.associate { (k, v) -> k to v.toJson() })

internal fun Werror.Factory.encode(werror: Werror): JsonObject = werror.run {
    // Only ttl is left out when it is null; every other key is always written.
    JsonObject(listOfNotNull(
        "label" to label.jsonValue,
        "src" to src.jsonValue,
        "message" to message,
        "propertyId" to propertyId.value.jsonValue,
        "prefixedTPId" to prefixedTPId.jsonValue,
        "count" to count.toJson(),
        ttl?.let { "ttl" to it.toJson() },
    ).toMap())
}

/**
 * Only the android block is written; a null value is sent as JSON null.
 */
internal fun Environment.Companion.encodeEnvironment(environment: Environment): JsonObject = environment.android.run {
    jsonObject(
        "android" to jsonObject(
            "manufacturer" to manufacturer,
            "model" to model,
            "versionCodename" to versionCodename,
            "versionIncremental" to versionIncremental,
            "versionSDKInt" to versionSDKInt,
            "versionRelease" to versionRelease,
            "utsSysname" to utsSysname,
            "utsMachine" to utsMachine,
            "utsRelease" to utsRelease,
            "utsVersion" to utsVersion,
        )
    )
}

internal fun AdConfig.Factory.encodeConfig(config: AdConfig): JsonObject = config.run {
    // No threshold is written as null, and a maximum as its number.
    fun threshold(t: MemoryThreshold) = (t as? MemoryThreshold.Max)?.value
    // Each regex is written as its pattern text only.
    fun regexes(m: UrlRegexMatcher) = JsonArray(m.urlRegexes.map<UrlRegexMatcher.UrlRegex, JsonValue> { it.regex.pattern().jsonValue }.toTypedArray())
    // A timing without a fixed interval, an absent integrationsList and any other null value are
    // all written as JSON null.
    jsonObject(
        "propertyId" to appInfo.value,
        "isSampled" to isSampled,
        "isInAppEnabled" to isInAppEnabled,
        "configTimeToLive" to (configTimeToLive as? RefreshInterval.FixedInterval)?.value,
        "isErrorReportingEnabled" to isErrorReportingEnabled,
        "isIntegrationEnabled" to isIntegrationEnabled,
        "isLoggingEnabled" to isLoggingEnabled,
        "reporterMode" to reporterMode.name,
        "errorTagsToReport" to JsonArray(errorTagsToReport.map<Error.ErrorCode, JsonValue> { it.tag.jsonValue }.toTypedArray()),
        "detectionMode" to detectionMode.javaClass.simpleName,
        "isScanningEnabled" to isScanningEnabled,
        "isDebugEnabled" to isDebugEnabled,
        "isExclusionEnabled" to isExclusionEnabled,
        "isVirtualMemoryEnabled" to isVirtualMemoryEnabled,
        "isAdsSdkEnabled" to isAdsSdkEnabled,
        "isSlotMatching" to isSlotMatching,
        "isScanningInApp" to isScanningInApp,
        "integrationValues" to JsonArray(integrationValues.map<JsonValue> { it.toJson() }.toTypedArray()),
        "sampleRate" to sampleRate,
        "isVirtualMemoryCheck" to isVirtualMemoryCheck,
        "scanningThreshold" to scanningThreshold,
        "isInAppScanning" to isInAppScanning,
        "virtualMemoryThreshold" to threshold(virtualMemoryThreshold),
        "deviceMemoryThreshold" to threshold(deviceMemoryThreshold),
        "slotMatchingMode" to slotMatchingMode.name,
        "exclusionPolicy" to exclusionPolicy.name,
        "exclusionInclude" to regexes(exclusionInclude),
        "exclusionExclude" to regexes(exclusionExclude),
        "errorReportUrl" to errorReportUrl,
        "integrationsList" to integrationsList?.let { list -> JsonArray(list.map<String, JsonValue> { it.jsonValue }.toTypedArray()) },
        "configServer" to configServer,
        "scanningScriptServer" to scanningScriptServer,
        "metricsServer" to metricsConfig.metricsServer,
    )
}

/**
 * Null flags and a null tagsToReport are left out entirely; isSampled and the three ids are always
 * written.
 */
internal fun AdReporting.AdReportInternal.encodeReport(): JsonObject = JsonObject(listOfNotNull(
    "clientReportId" to clientReportId.jsonValue,
    "sdkVersion" to sdkVersion.jsonValue,
    "scanningScriptVersion" to scanningScriptVersion.jsonValue,
    flagOne?.let { "flagOne" to it.toJson() },
    flagTwo?.let { "flagTwo" to it.toJson() },
    flagThree?.let { "flagThree" to it.toJson() },
    flagFour?.let { "flagFour" to it.toJson() },
    flagFive?.let { "flagFive" to it.toJson() },
    flagSix?.let { "flagSix" to it.toJson() },
    flagSeven?.let { "flagSeven" to it.toJson() },
    tagsToReport?.let { "tagsToReport" to it.jsonValue },
    "isSampled" to isSampled.toJson(),
).toMap())

/**
 * Lets callers encode through the companion, in the same style as the other encoders.
 */
internal fun AdReporting.AdReportInternal.Companion.encode(report: AdReporting.AdReportInternal): JsonObject = report.encodeReport()
