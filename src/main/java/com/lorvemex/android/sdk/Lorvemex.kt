package com.lorvemex.android.sdk

@Throws(Throwable::class)
internal fun OneOffScanResultInternal.Companion.decode_Throws(
    from: JSON.Record,
    backtrace: Parser.Backtrace
): OneOffScanResultInternal {
    // Decodes a one-off scan result; every field is required and a missing or wrongly typed one
    // throws a parser error carrying the backtrace.
    val isPassedField = lookupField("isPassed", Boolean::class.javaObjectType, backtrace.path, from.fields, "isPassed")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val isPassed = when (isPassedField) {
        is JSON.JsonBoolean -> isPassedField.value
        else -> throw Error.ParserDecoding(
            isPassedField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonBoolean::class.java), isPassedField::class.java)
        )
    }
    // Pops the path segment lookupField pushed for this field, so the next lookup starts from the
    // record's own path; skipping it nests later field names under this one.
    backtrace.path.removeLastOrNull()
    // toUInt on a JSON number keeps only the low 32 bits of a negative or over-range value instead
    // of failing.
    val debugIdInAppField = lookupField("debug_id_inapp", UInt::class.java, backtrace.path, from.fields, "debug_id_inapp")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val debugIdInApp = when (debugIdInAppField) {
        is JSON.JsonNumber -> debugIdInAppField.value.toUInt()
        else -> throw Error.ParserDecoding(
            debugIdInAppField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonNumber::class.java), debugIdInAppField::class.java)
        )
    }
    // Each lookup is balanced by one pop; keep the pairs together when adding or reordering
    // fields.
    backtrace.path.removeLastOrNull()
    val debugIdInWebViewField = lookupField("debug_id_inwebview", UInt::class.java, backtrace.path, from.fields, "debug_id_inwebview")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // Validated and converted, but not kept in the result
    when (debugIdInWebViewField) {
        is JSON.JsonNumber -> debugIdInWebViewField.value.toUInt()
        else -> throw Error.ParserDecoding(
            debugIdInWebViewField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonNumber::class.java), debugIdInWebViewField::class.java)
        )
    }
    // After the last pop the path is back where the caller left it.
    backtrace.path.removeLastOrNull()
    return OneOffScanResultInternal(
        isPassed,
        debugIdInApp,
    )
}

/**
 * Decodes a web view error record; all seven fields are required, and decoding stops at the first
 * missing or mistyped one.
 */
@Throws(Throwable::class)
internal fun WerrorInWebView.Companion.decode_Throws(
    from: JSON.Record,
    backtrace: Parser.Backtrace
): WerrorInWebView {
    // The lookup appends the field name to the backtrace path, so errors thrown before the pop
    // below report this field's location.
    val labelField = lookupField("label", String::class.java, backtrace.path, from.fields, "label")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val label = when (labelField) {
        is JSON.JsonString -> labelField.value
        else -> throw Error.ParserDecoding(
            labelField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonString::class.java), labelField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    val srcField = lookupField("src", String::class.java, backtrace.path, from.fields, "src")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val src = when (srcField) {
        is JSON.JsonString -> srcField.value
        else -> throw Error.ParserDecoding(
            srcField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonString::class.java), srcField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    // Any JSON value is accepted as message
    val message = lookupField("message", JSON::class.java, backtrace.path, from.fields, "message")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // Popped even though no type check ran, to keep the path balanced.
    backtrace.path.removeLastOrNull()
    // A string that PropertyId.factory rejects throws with the factory's own error, not a type
    // mismatch.
    val propertyIdField = lookupField("property_id", PropertyId::class.java, backtrace.path, from.fields, "property_id")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val propertyId = when (propertyIdField) {
        is JSON.JsonString -> when (val result = PropertyId.factory(propertyIdField.value)) {
            is Result.Success -> result.value
            is Result.Failure -> throw Error.ParserDecoding(propertyIdField, backtrace, result.error)
        }
        else -> throw Error.ParserDecoding(
            propertyIdField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonString::class.java), propertyIdField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    val uhField = lookupField("uh", String::class.java, backtrace.path, from.fields, "uh")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val uh = when (uhField) {
        is JSON.JsonString -> uhField.value
        else -> throw Error.ParserDecoding(
            uhField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonString::class.java), uhField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    val debugIdInAppField = lookupField("debug_id_inapp", UInt::class.java, backtrace.path, from.fields, "debug_id_inapp")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val debugIdInApp = when (debugIdInAppField) {
        is JSON.JsonNumber -> debugIdInAppField.value.toUInt()
        else -> throw Error.ParserDecoding(
            debugIdInAppField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonNumber::class.java), debugIdInAppField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    val debugIdInWebViewField = lookupField("debug_id_inwebview", UInt::class.java, backtrace.path, from.fields, "debug_id_inwebview")
        ?: throw Error.ParserDecoding(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val debugIdInWebView = when (debugIdInWebViewField) {
        is JSON.JsonNumber -> debugIdInWebViewField.value.toUInt()
        else -> throw Error.ParserDecoding(
            debugIdInWebViewField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected(arrayOf(JSON.JsonNumber::class.java), debugIdInWebViewField::class.java)
        )
    }
    backtrace.path.removeLastOrNull()
    // Argument order must match the WerrorInWebView constructor; all three string fields share the
    // String type, so a swap still compiles.
    return WerrorInWebView(
        label,
        src,
        message,
        propertyId,
        uh,
        debugIdInApp,
        debugIdInWebView,
    )
}
