/*
 * Turns the string a WebView returns from evaluateJavascript into a Result and passes it to the
 * callback once per response. The response is parsed as JSON, and an object's sr key decides the
 * outcome: null means success, and a string carries a script error. Any other shape, a missing
 * key, a parse failure or a thrown exception becomes its own specific Error.
 */
package com.lorvemex.android.sdk

import android.util.Log
import android.webkit.ValueCallback
import com.lorvemex.android.sdk.JsonValue.JsonNull
import com.lorvemex.android.sdk.JsonValue.JsonObject
import com.lorvemex.android.sdk.JsonValue.JsonString

internal class ScriptResultCallback(
        private val callback: (Result<Unit, Error>) -> Unit
) : ValueCallback<String?> {
    override fun onReceiveValue(response: String?) {
        val result: Result<Unit, Error> =
        try {
            // A null response is its own failure kind, separate from any parsed value.
            if (response == null) {
                Result.Failure(Error.ReportAdDedicatedScriptNoResult)
            } else {
                JsonValue.JsonParser.parse(response).run {
                    when (this) {
                        is Result.Success -> {
                            when (val json = value) {
                                is JsonObject -> {
                                    // For example, {"sr":null} succeeds, {"sr":"boom"} fails with
                                    // that message, and {} fails as a missing key; any other value
                                    // type reports its class name.
                                    when (val r = json.fields["sr"]) {
                                        null -> Result.Failure(Error.ReportAdDedicatedScriptNoResultKey)
                                        is JsonNull -> Result.Success(Unit)
                                        is JsonString -> Result.Failure(Error.ReportAdDedicatedScriptError.create(r.value))
                                        else -> Result.Failure(Error.ReportAdDedicatedScriptUnexpectedResultKeyType.create(r.javaClass.name))
                                    }
                                }
                                is JsonString -> Result.Failure(Error.ReportAdDedicatedScriptError.create(json.value))
                                else -> Result.Failure(Error.ReportAdDedicatedScriptUnexpectedResultType.create(json.javaClass.name))
                            }
                        }
                        is Result.Failure -> Result.Failure(Error.ReportAdDedicatedScriptResultDecodeError.create(error))
                    }
                }
            }
        } catch (t: Throwable) {
            val unexpected = Error.Unexpected.create(t)
            // Logging is wrapped so that a logging failure cannot stop the callback from receiving
            // the Unexpected failure.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (_: Throwable) {
                // ignore potential exceptions in logging
            }
            Result.Failure(unexpected)
        }
        callback(result)
    }
}
