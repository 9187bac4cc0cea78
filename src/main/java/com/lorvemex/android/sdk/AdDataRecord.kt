/*
 * Turns an ordered map of string or string-list values into an HTML page whose inline script
 * assigns that map as a JSON object. The encoder builds a JsonValue tree and passes it to
 * ParserFunctions.encodeJson. It decodes that output as UTF-8 and then wraps the text in the page.
 * A failure from either step is wrapped in a NativeAdDataFormWebViewContentString error, so the
 * caller gets either the full page or one error.
 */
package com.lorvemex.android.sdk

import com.lorvemex.android.sdk.Digests.ParserFunctions

class AdDataRecord (val data: LinkedHashMap<String, DataValue>) {

    companion object AdDataEncoder {

        // Serializes the entries to JSON and embeds them in a minimal HTML page
        fun encode(data: AdDataRecord) : Result<String, Error.NativeAdDataFormWebViewContentString> {
            return ParserFunctions.encodeJson(data) {
                val fields = LinkedHashMap<String, JsonValue>()
                // Both maps are LinkedHashMaps, so fields receives the entries in the order they
                // were first put into data.
                it.data.forEach{ (key, current) ->
                    val item: JsonValue = when (current) {
                        is DataValue.StringValue -> JsonValue.JsonString(current.data)
                        is DataValue.ListValue ->
                            JsonValue.JsonArray(
                                current.data
                                    .map{ JsonValue.JsonString(it) }
                                    .toTypedArray()
                            )
                    }
                    fields.put(key, item)
                }
                JsonValue.JsonObject(fields)
            }.let {
                // Encoding and decoding failures are converted the same way, so the caller can't
                // tell from the type which step failed.
                when (it) {
                    is Result.Failure -> Result.Failure(Error.NativeAdDataFormWebViewContentString.create(it.error))
                    is Result.Success -> ParserFunctions.decodeUtf8(it.value).let {
                        when (it) {
                            is Result.Failure -> Result.Failure(Error.NativeAdDataFormWebViewContentString.create(it.error))
                            is Result.Success -> {
                                (
                                    Result.Success("<html><head></head><body>" +
                                        "<script>var a = ${it.value }</script>"+
                                        "</body></html>"))}
                        }
                    }
                }
            }
        }
    }

    /**
     * Each entry is either one string, which becomes a JSON string, or an array of strings, which
     * becomes a JSON array of strings; the when in encode is exhaustive over these two cases.
     */
    sealed class DataValue {

        class StringValue(val data: String) : DataValue()

        class ListValue(val data: Array<String>) : DataValue()
    }
}
