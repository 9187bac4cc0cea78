/*
 * Represents JSON as a closed tree of value classes and converts that tree to and from org.json
 * text. For output, writeTo walks the tree recursively through one shared JSONStringer: each node
 * writes itself, and arrays and objects write their children in order between the opening and
 * closing calls. The first error is carried upward as a Result.Failure. For input, JSONTokener
 * reads one value and wrap recursively turns the org.json objects it returns into JsonValue nodes.
 */
package com.lorvemex.android.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONStringer
import org.json.JSONTokener

/**
 * Because the class is sealed, every when over it lists the six subclasses and needs no else
 * branch.
 */
internal sealed class JsonValue {
    internal object JsonNull : JsonValue()
    internal class JsonBoolean(val value: Boolean) : JsonValue()
    /**
     * Parsed Int and Long values are converted to Double here, so a Long above 2^53 loses
     * precision; for example, 9007199254740993 becomes 9007199254740992.0.
     */
    internal class JsonNumber(val value: Double) : JsonValue()
    internal class JsonString(val value: String) : JsonValue()
    internal class JsonArray(val values: Array<JsonValue>) : JsonValue()
    internal class JsonObject(val fields: Map<String, JsonValue>) : JsonValue()

    companion object {
        /**
         * Returns the single JsonNull object, so every null value in a tree is that same instance.
         */
        internal val NULL: JsonNull get() = JsonNull
    }

    /// Converts this `JsonValue` into text: JSON for arrays and objects, the plain text of the
    /// value for scalars (a string value is returned as is, without quotes).
    fun toJsonString(): Result<String, Error> {
        // Scalars skip the stringer, and a number prints as a Double, so JsonNumber(3.0) yields
        // "3.0", not "3".
        when (this) {
            is JsonNull -> return Result.Success("null")
            is JsonBoolean -> return Result.Success(value.toString())
            is JsonNumber -> return Result.Success(value.toString())
            is JsonString -> return Result.Success(value)
            is JsonArray, is JsonObject -> {
                // A new stringer is made for each call, and its text is read only after writeTo
                // has closed every array and object it opened.
                val stringer = JSONStringer()
                return when (val result = writeTo(stringer)) {
                    is Result.Success -> Result.Success(stringer.toString())
                    is Result.Failure -> Result.Failure(result.error)
                }
            }
        }
    }

    /// Writes this `JsonValue` into the given `JSONStringer`.
    /// - Parameter stringer: The `JSONStringer` to write this `JsonValue` into.
    fun writeTo(stringer: JSONStringer): Result<Unit, Error> {
        // Each branch evaluates to null on success or to an Error on failure, and the return
        // statement turns that into a Result.
        val result = when (this) {
            is JsonNull -> try {
                stringer.value(null)
                null
            } catch (e: JSONException) {
                Error.ParserEncodingJSONException.create(this, e)
            }
            is JsonBoolean -> try {
                stringer.value(value)
                null
            } catch (e: JSONException) {
                Error.ParserEncodingJSONException.create(this, e)
            }
            is JsonNumber -> try {
                // JSONStringer rejects NaN and infinite doubles with a JSONException, which ends
                // up here as an encoding error.
                stringer.value(value)
                null
            } catch (e: JSONException) {
                Error.ParserEncodingJSONException.create(this, e)
            }
            is JsonString -> try {
                stringer.value(value)
                null
            } catch (e: JSONException) {
                Error.ParserEncodingJSONException.create(this, e)
            }
            is JsonArray -> {
                // The run block after ?: runs only when array() succeeded; if opening fails, that
                // error is returned and no elements are written.
                try {
                    stringer.array()
                    null
                } catch (e: JSONException) {
                    Error.ParserEncodingJSONException.create(this, e)
                } ?: run {
                    var error: Error? = null
                    // Elements write into the same stringer, so their output falls between array()
                    // and endArray(); the first failing element stops the loop.
                    for (v in values) {
                        val r = v.writeTo(stringer)
                        if (r is Result.Failure) {
                            error = r.error
                            break
                        }
                    }
                    // The array is closed even when an element failed; the element's error wins.
                    val endError = try {
                        stringer.endArray()
                        null
                    } catch (e: JSONException) {
                        Error.ParserEncodingJSONException.create(this, e)
                    }
                    error ?: endError
                }
            }
            is JsonObject -> {
                try {
                    stringer.`object`()
                    null
                } catch (e: JSONException) {
                    Error.ParserEncodingJSONException.create(this, e)
                } ?: run {
                    var error: Error? = null
                    for ((k, v) in fields) {
                        // The loop breaks as soon as error is set, so error is still null whenever
                        // this assignment runs.
                        error = try {
                            stringer.key(k)
                            null
                        } catch (e: JSONException) {
                            Error.ParserEncodingJSONException.create(this, e)
                        }
                        // The value is written even if key() failed, but the key's error takes
                        // precedence through the ?: on the next line.
                        val r = v.writeTo(stringer)
                        error = error ?: if (r is Result.Failure) r.error else null
                        if (error != null) {
                            break
                        }
                    }
                    // The object is closed even when a field failed; the field's error wins.
                    val endError = try {
                        stringer.endObject()
                        null
                    } catch (e: JSONException) {
                        Error.ParserEncodingJSONException.create(this, e)
                    }
                    error ?: endError
                }
            }
        }
        return result?.let { Result.Failure(it) } ?: Result.Success(Unit)
    }

    /// Parsing helpers for `JsonValue`.
    internal object JsonParser {
        /// Returns the `JsonNull` value.
        fun nullValue(): JsonNull = JsonValue.NULL

        /// Wraps any plain JSON-compatible Kotlin value (as produced by [JSONTokener]) into a
        /// `JsonValue`; anything else becomes `JsonNull`.
        fun wrap(o: Any?): JsonValue = when (o) {
            is JSONObject -> {
                // mutableMapOf keeps insertion order, so fields follow the order of the
                // JSONObject's key iterator, and writeTo emits them in that same order.
                val fields = mutableMapOf<String, JsonValue>()
                val keys = o.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    // A key that cannot be read becomes null, which wrap maps to JsonNull instead
                    // of failing the whole parse.
                    val value = try {
                        o.get(key)
                    } catch (e: JSONException) {
                        null
                    }
                    fields[key] = wrap(value)
                }
                JsonObject(fields)
            }
            is JSONArray -> JsonArray(Array(o.length()) { i ->
                wrap(
                    try {
                        o.get(i)
                    } catch (e: JSONException) {
                        null
                    }
                )
            })
            is String -> JsonString(o)
            is Boolean -> JsonBoolean(o)
            is Int -> JsonNumber(o.toDouble())
            is Long -> JsonNumber(o.toDouble())
            is Double -> JsonNumber(o)
            else -> NULL
        }

        /// Parses a plain JSON string into a `JsonValue` of the corresponding format.
        /// - returns: a failure with `Error.ParserDecodingPlainJSONStringException` if parsing fails.
        fun parse(jsonString: String): Result<JsonValue, Error> {
            val tokener = JSONTokener(jsonString)
            val value = try {
                // nextValue reads only the first value and ignores any trailing text, so "1 2"
                // parses as 1. Empty input throws and is returned as a failure.
                tokener.nextValue()
            } catch (e: JSONException) {
                return Result.Failure(Error.ParserDecodingPlainJSONStringException.create(jsonString, e))
            }
            return Result.Success(wrap(value))
        }
    }
}

/** A string as a JSON string value. */
internal val String.jsonValue: JsonValue.JsonString get() = JsonValue.JsonString(this)

/** A number as a JSON number value. */
internal val Double.jsonValue: JsonValue.JsonNumber get() = JsonValue.JsonNumber(this)
