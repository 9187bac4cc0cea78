/*
 * Decodes a parsed JSON object into a ConfigResolver, checking the type of each node by hand. On
 * the first mismatch it throws Error.ParserDecoding with the offending node, the backtrace and a
 * reason. A required "common" object becomes the shared settings. An optional
 * "additionalConfigsDistributions" array of arrays becomes the weighted option groups, and an
 * optional "additionalConfigs" object becomes a map of config entries; nested settings and filter
 * environments go to decodeConfig and decodeEnvironment. The backtrace's entries list is shared
 * across the whole walk, and each field lookup is followed by one removeLastOrNull on it, so
 * lookups and removals must stay paired and in order.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.JsonValue.JsonArray
import com.lorvemex.android.sdk.JsonValue.JsonNumber
import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.JsonValue.JsonString

// The ConfigCDN decoder, bound to ConfigResolver's companion
internal class ConfigCDNDecoder(
    companion: ConfigResolver.Companion
): Function2<JsonObject, Digests.Backtrace, ConfigResolver> {
    /**
     * Required fields are read with ParamRecorder.recordAndGet and a null check that throws
     * FieldMissingAtLocation. Optional fields are first tested with ParamChecker.recordAndContains
     * and become null when absent. If a key is reported present but its lookup still yields null,
     * that is also thrown as missing. Decoding stops at the first thrown error, so every
     * removeLastOrNull after that point is skipped.
     */
    override fun invoke(from: JsonObject, backtrace: Digests.Backtrace): ConfigResolver {
        val fields = from.fields
        val common = ParamRecorder.recordAndGet<JsonValue>("common", ConfigResolver.Settings::class.java, backtrace.entries, fields, "common") ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
        if (common !is JsonObject) {
            throw Error.ParserDecoding.create(common, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), common.javaClass))
        }
        val commonSettings = decodeConfig(common, backtrace)
        // Pairs with the "common" lookup above; the removal is done only after decodeConfig
        // returns.
        backtrace.entries.removeLastOrNull()

        val additionalConfigsDistributions = if (ParamChecker.recordAndContains("additionalConfigsDistributions", List::class.java, backtrace.entries, fields, "additionalConfigsDistributions")) {
            val distributionsJson = fields["additionalConfigsDistributions"] ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (distributionsJson !is JsonArray) {
                throw Error.ParserDecoding.create(distributionsJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonArray::class.java), distributionsJson.javaClass))
            }
            // Each inner array is one group. For example,
            // [[{"name":"a","weight":0.7},{"weight":0.3}]] yields one group of two WeightedOption
            // values, and the second has a null name and a null filter. No element index is added
            // to the backtrace here.
            distributionsJson.values.map { distribution ->
                if (distribution !is JsonArray) {
                    throw Error.ParserDecoding.create(distribution, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonArray::class.java), distribution.javaClass))
                }
                distribution.values.map { option ->
                    if (option !is JsonObject) {
                        throw Error.ParserDecoding.create(option, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), option.javaClass))
                    }
                    val optionRecord = option
                    val optionFields = optionRecord.fields
                    // The name is optional, but a present value that is not a string is an error
                    // rather than being treated as absent.
                    val name = if (ParamChecker.recordAndContains("name", String::class.java, backtrace.entries, optionFields, "name")) {
                        val nameJson = optionFields["name"] ?: throw Error.ParserDecoding.create(optionRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                        if (nameJson !is JsonString) {
                            throw Error.ParserDecoding.create(nameJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), nameJson.javaClass))
                        }
                        nameJson.value
                    } else {
                        null
                    }
                    backtrace.entries.removeLastOrNull()
                    // The weight is required and must be a JSON number. It is stored as is, with
                    // no range check here, so this code does not normalise weights or require them
                    // to sum to any total.
                    val weightJson = ParamRecorder.recordAndGet<JsonValue>("weight", Double::class.javaObjectType, backtrace.entries, optionFields, "weight") ?: throw Error.ParserDecoding.create(optionRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (weightJson !is JsonNumber) {
                        throw Error.ParserDecoding.create(weightJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonNumber::class.java), weightJson.javaClass))
                    }
                    val weight = weightJson.value
                    backtrace.entries.removeLastOrNull()
                    // A filter object is optional, and inside it both include and exclude are
                    // optional too, so a filter of {} decodes to FilterPair(null, null).
                    val filter = if (ParamChecker.recordAndContains("filter", ConfigResolver.FilterPair::class.java, backtrace.entries, optionFields, "filter")) {
                        val filterJson = optionFields["filter"] ?: throw Error.ParserDecoding.create(optionRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                        if (filterJson !is JsonObject) {
                            throw Error.ParserDecoding.create(filterJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), filterJson.javaClass))
                        }
                        val filterRecord = filterJson
                        val filterFields = filterRecord.fields
                        val include = if (ParamChecker.recordAndContains("include", ConfigResolver.NamedSettings::class.java, backtrace.entries, filterFields, "include")) {
                            val includeJson = filterFields["include"] ?: throw Error.ParserDecoding.create(filterRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            if (includeJson !is JsonObject) {
                                throw Error.ParserDecoding.create(includeJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), includeJson.javaClass))
                            }
                            decodeEnvironment(includeJson, backtrace)
                        } else {
                            null
                        }
                        backtrace.entries.removeLastOrNull()
                        val exclude = if (ParamChecker.recordAndContains("exclude", ConfigResolver.NamedSettings::class.java, backtrace.entries, filterFields, "exclude")) {
                            val excludeJson = filterFields["exclude"] ?: throw Error.ParserDecoding.create(filterRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                            if (excludeJson !is JsonObject) {
                                throw Error.ParserDecoding.create(excludeJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), excludeJson.javaClass))
                            }
                            decodeEnvironment(excludeJson, backtrace)
                        } else {
                            null
                        }
                        backtrace.entries.removeLastOrNull()
                        ConfigResolver.FilterPair(include, exclude)
                    } else {
                        null
                    }
                    // Pairs with the "filter" lookup; the "include" and "exclude" lookups were
                    // already paired inside the filter branch.
                    backtrace.entries.removeLastOrNull()
                    ConfigResolver.WeightedOption(name, weight, filter)
                }
            }
        } else {
            null
        }
        backtrace.entries.removeLastOrNull()

        val additionalConfigs = if (ParamChecker.recordAndContains("additionalConfigs", Map::class.java, backtrace.entries, fields, "additionalConfigs")) {
            val additionalConfigsJson = fields["additionalConfigs"] ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
            if (additionalConfigsJson !is JsonObject) {
                throw Error.ParserDecoding.create(additionalConfigsJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), additionalConfigsJson.javaClass))
            }
            // mapValues keeps the JSON keys unchanged and decodes each value object into a
            // ConfigEntry. An empty object gives an empty map, which differs from the null
            // produced when the key is absent.
            additionalConfigsJson.fields.mapValues { (_,value) ->
                val entryValue = value
                if (entryValue !is JsonObject) {
                    throw Error.ParserDecoding.create(entryValue, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), entryValue.javaClass))
                }
                val entryRecord = entryValue
                val entryFields = entryRecord.fields
                // The key is the literal string "propertyId.alternative" looked up in this entry's
                // own fields, not a nested path.
                val alternativePropertyId = if (ParamChecker.recordAndContains("propertyId.alternative", PropertyId::class.java, backtrace.entries, entryFields, "propertyId.alternative")) {
                    val propertyIdJson = entryFields["propertyId.alternative"] ?: throw Error.ParserDecoding.create(entryRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                    if (propertyIdJson !is JsonString) {
                        throw Error.ParserDecoding.create(propertyIdJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonString::class.java), propertyIdJson.javaClass))
                    }
                    // A string that PropertyIdFactory rejects is rethrown as a decoding error
                    // located at that string node, with the factory's own error as the reason.
                    when (val result = PropertyId.PropertyIdFactory.fromString(propertyIdJson.value)) {
                        is Result.Success -> {
                            result.value
                        }
                        is Result.Failure -> {
                            throw Error.ParserDecoding.create(propertyIdJson, backtrace, result.error)
                        }
                    }
                } else {
                    null
                }
                backtrace.entries.removeLastOrNull()
                // Settings are required for every entry and go through decodeConfig, the same as
                // "common".
                val settingsJson = ParamRecorder.recordAndGet<JsonValue>("settings", ConfigResolver.Settings::class.java, backtrace.entries, entryFields, "settings") ?: throw Error.ParserDecoding.create(entryRecord, backtrace, Error.ParserDecodingFieldMissingAtLocation)
                if (settingsJson !is JsonObject) {
                    throw Error.ParserDecoding.create(settingsJson, backtrace, Error.ParserDecodingJSONTypeUnexpected.create(arrayOf<Class<*>>(JsonObject::class.java), settingsJson.javaClass))
                }
                val settings = decodeConfig(settingsJson, backtrace)
                backtrace.entries.removeLastOrNull()
                ConfigResolver.ConfigEntry(alternativePropertyId, settings)
            }
        } else {
            null
        }
        backtrace.entries.removeLastOrNull()
        // Optional sections that were absent stay null here rather than becoming empty
        // collections.
        return ConfigResolver(
            common = commonSettings,
            groups = additionalConfigsDistributions,
            additionalConfigs = additionalConfigs
        )
    }
}
