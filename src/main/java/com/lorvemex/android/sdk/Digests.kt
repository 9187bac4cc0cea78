package com.lorvemex.android.sdk

import android.util.Base64
import java.nio.charset.StandardCharsets
import java.util.regex.Pattern
import org.json.JSONException

internal class Digests {
    internal class Backtrace(val root: JsonValue) {
        val entries = ArrayList<Any>()

        /** The path of field names being decoded, for error reports. */
        override fun toString() = entries.joinToString("/") { (it as? TypeDescription)?.description ?: it.toString() }
    }

    internal fun interface Converter<TypeFrom, TypeTo> {
        fun convert(from: TypeFrom, backtrace: Backtrace): TypeTo
    }

    internal class TypeDescription(val description: String, val classOut: Class<*>)

    internal companion object ParserFunctions {
        /** The converter of every parse here: the parsed value must be a JSON object. */
        val toJsonObject = Converter<JsonValue, JsonValue.JsonObject> { value, backtrace -> safeCast(value, backtrace) }

        @Throws(Error.ParserDecoding::class, JSONException::class)
        fun <T> parseJson(
            data: ByteArray,
            transformer: (JsonValue.JsonObject, Backtrace) -> T,
            converter: Converter<JsonValue, JsonValue.JsonObject>
        ): Result<T, Error> {
            // UTF-8 decoding, JSON parsing and conversion run in order. A failure at any stage is
            // wrapped once in ParserDecodingJSONData.
            return decodeUtf8(data).flatMap {
                JsonValue.JsonParser.parse(it).flatMap { value ->
                    val backtrace = Backtrace(value)

                    // Only SDK errors become failures; any other throwable propagates
                    val transformed: Result<T, Error> = try {
                        // The converter gets the backtrace rooted at the whole parsed value, so
                        // errors it raises point into the full document.
                        val jsonObject = converter.convert(value, backtrace)

                        // The transformer traces from the decoded object as its own root
                        Result.Success(transformer(jsonObject, Backtrace(jsonObject)))
                    } catch (error: Error) {
                        Result.Failure(error)
                    }

                    transformed
                }
            }.mapError {
                Error.ParserDecodingJSONData.create(it)
            }
        }

        /**
         * A pattern that fails to compile becomes a Failure that carries the pattern text, rather
         * than a thrown exception.
         */
        fun compileRegex(regexPattern: String): Result<Pattern, Error> {
            return resultCatching {
                Pattern.compile(regexPattern)
            }.mapError {
                Error.ParserRegexCreationFailedException.create(regexPattern, it.message ?: "")
            }
        }

        fun decodeUtf8(data: ByteArray): Result<String, Error> {
            return resultCatching {
                String(data, StandardCharsets.UTF_8)
            }.mapError {
                // The failed input is reported as Base64 so arbitrary bytes fit in a string. If
                // that encoding also fails, an empty string is used instead.
                val base64string = when (val encoded = encodeBase64String(data)) {
                    is Result.Success -> encoded.value
                    is Result.Failure -> ""
                }

                Error.ParserDataToUTF8StringFailed.create(base64string, it.message ?: "")
            }
        }

        private fun encodeUtf8(string: String): Result<ByteArray, Error> {
            return resultCatching {
                string.toByteArray()
            }.mapError {
                Error.ParserStringToUTF8DataFailed.create(string, it.message ?: "")
            }
        }

        private fun encodeBase64String(data: ByteArray): Result<String, Error> {
            return resultCatching {
                // NO_WRAP leaves out line breaks, so the output is a single line.
                Base64.encodeToString(data, Base64.NO_WRAP)
            }.mapError {
                Error.ParserDataToBase64StringFailed.create(it.message ?: "")
            }
        }

        fun utf8ToBase64(string: String): Result<String, Error> {
            return encodeUtf8(string).flatMap {
                encodeBase64String(it)
            }
        }

        /**
         * The encode lambda builds the JSON object. Failures from serialization or UTF-8 encoding
         * are both wrapped in ParserEncodingJSONData.
         */
        fun <T> encodeJson(value: T, encode: (T) -> JsonValue.JsonObject): Result<ByteArray, Error> {
            return encode(value).toJsonString().flatMap {
                encodeUtf8(it)
            }.mapError {
                Error.ParserEncodingJSONData.create(it)
            }
        }

        fun decodeBase64(payload: String): Result<ByteArray, Error> {
            return resultCatching {
                // The payload is decoded with the same NO_WRAP flag used when encoding here.
                Base64.decode(payload, Base64.NO_WRAP)
            }.mapError {
                Error.ParserBase64StringToDataFailed.create(payload)
            }
        }

        fun encodeBase64(data: ByteArray): Result<ByteArray, Error> {
            return resultCatching {
                Base64.encode(data, Base64.NO_WRAP)
            }.mapError {
                Error.ParserDataToBase64DataFailed.create(it.message ?: "")
            }
        }

        /**
         * Returns the value as T, or throws ParserDecoding carrying the expected class, the actual
         * class and the backtrace. Because T is reified, this check happens at runtime rather than
         * as an unchecked cast.
         */
        @Throws(Error.ParserDecoding::class)
        internal inline fun <reified T> safeCast(
            value: Any, backtrace: Backtrace
        ): T = value as? T ?: throw Error.ParserDecoding.create(
            value,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(
                arrayOf<Class<*>>(T::class.java),
                value.javaClass,
            )
        )
    }
}
