/*
 * Creates Settings only when the property id string parses. Both public overloads of with run
 * inside Lorvemex.diagnose and delegate to the internal create. create folds the parse result into
 * either a new Settings or a Failure that carries the parse error.
 */
package com.lorvemex.android.sdk

class Settings private constructor (
    val property: PropertyId,
    val tag: Double?,
    val httpCache: Boolean?,
    val adReporter: AdReporter.Mode?,
    val detectionObserving: DetectionObserving.Mode?,
    internal val forceBlockOnLoad: JsonValue.JsonBoolean?,
    internal val blockOnLoad: JsonValue.JsonBoolean?,
    qa: Unit?) {

    companion object {

        internal fun create(propertyId: String, adReporter: AdReporter.Mode?, detectionObserving: DetectionObserving.Mode?, tag: Double?, httpCache: Boolean?, forceBlockOnLoad: JsonValue.JsonBoolean?, blockOnLoad: JsonValue.JsonBoolean?, qa: Unit): Result<Settings, Error> = PropertyId.PropertyIdFactory.fromString(propertyId).fold(
                { property -> Result.Success(Settings(property, tag, httpCache, adReporter, detectionObserving, forceBlockOnLoad, blockOnLoad, qa)) }
        ) { error -> Result.Failure(error) }

        @JvmStatic
        fun with(propertyId: String): Result<Settings, Error> =
                Lorvemex.diagnose {
                    // The one-argument form leaves every optional setting null.
                    create(propertyId, null, null, null, null, null, null, Unit)
                }

        @JvmStatic
        fun with(propertyId: String, enableRate: Double?, enableHTTPCache: Boolean?, adReporterMode: AdReporter.Mode?, detectionObservingMode: DetectionObserving.Mode?, forceBlockOnLoad: Boolean?): Result<Settings, Error> =
                Lorvemex.diagnose {
                    // The same flag object is used for both block-on-load settings
                    val forceBlock = forceBlockOnLoad?.let{ JsonValue.JsonBoolean(it) }
                    // The arguments here are in a different order from create's parameters:
                    // enableRate becomes tag and enableHTTPCache becomes httpCache, so an
                    // enableRate of 0.5 is stored as tag 0.5. A null forceBlockOnLoad leaves both
                    // block flags null.
                    create(propertyId, adReporterMode, detectionObservingMode, enableRate, enableHTTPCache, forceBlock, forceBlock, Unit)
                }
    }
}
