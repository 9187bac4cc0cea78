/*
 * Runs one SDK instance that injects a scanning script into ad web views, ties those web views to
 * ad slots registered by placement id, and turns what pages post back into callbacks and error
 * reports. Initialization publishes a pending instance, fetches the remote config on a single
 * download thread and hands it to applyConfig. applyConfig decides whether to download and fill
 * the script template, install or remove runtime hooks, and schedule periodic config reloads. Slot
 * matching keeps weak maps inside SlotMatcher between slot views, placement ids and web views, and
 * multi-map updates run under slotMatcher.lock. Per-instance state such as configHolder,
 * scriptSlices and pendingCallbacks is read and written under lock. Download and upload results
 * return on the main thread, and most entry points turn thrown exceptions into logged
 * Error.Unexpected values.
 */
package com.lorvemex.android.sdk

import android.content.Context
import android.net.Uri
import android.net.http.HttpResponseCache
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.core.view.children
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.net.HttpURLConnection
import java.net.MalformedURLException
import java.net.ProtocolException
import java.net.URI
import java.net.URISyntaxException
import java.net.URL
import java.net.URLConnection
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import kotlin.Triple
import kotlin.UInt
import kotlin.Unit
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic
import org.json.JSONException

/** A one-off scan result posted by a page: whether the ad passed, and the instance id it carries. */
internal class OneOffScanResultInternal(val isPassed: Boolean, val instanceId: UInt) {
    companion object {
        /**
         * Function reference passed to Digests.ParserFunctions.parseJson by
         * submitOneOffScanResult; it throws on a missing or mistyped field instead of returning a
         * Result.
         */
        fun fromJson(from: JsonValue.JsonObject, backtrace: Digests.Backtrace) = decode_Throws(from, backtrace)
    }
}

/** An error record posted by a page, reported as a werror when its instance id is this process's. */
internal class WerrorInWebView(val label: String, val src: String, val message: JsonValue, val propertyId: PropertyId, val uh: String, val instanceId: UInt, val debugIdInWebView: UInt) {
    companion object {
        /**
         * Function reference passed to parseJson by submitWerror; like the one-off decoder, it
         * signals a bad field by throwing.
         */
        fun fromJson(from: JsonValue.JsonObject, backtrace: Digests.Backtrace) = decode_Throws(from, backtrace)
    }
}

/**
 * Reads isPassed, debug_id_inapp and debug_id_inwebview in that order, and the first bad field
 * stops decoding. A missing key throws ParserDecodingFieldMissingAtLocation against the whole
 * object. A value of the wrong JSON kind throws ParserDecodingJSONTypeUnexpected against that
 * value, naming the one accepted kind.
 */
@Throws(Throwable::class)
internal fun OneOffScanResultInternal.Companion.decode_Throws(
    from: JsonValue.JsonObject,
    backtrace: Digests.Backtrace
): OneOffScanResultInternal {
    // A null from recordAndGet means the key is absent; the elvis throws before any type check
    // runs.
    val isPassedField = ParamRecorder.recordAndGet<JsonValue>("isPassed", Boolean::class.javaObjectType, backtrace.entries, from.fields, "isPassed")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val isPassed = when (isPassedField) {
        is JsonValue.JsonBoolean -> isPassedField.value
        else -> throw Error.ParserDecoding.create(
            isPassedField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonBoolean::class.java), isPassedField::class.java)
        )
    }
    // The pop follows the field's checks, so an error raised for this field is built while
    // backtrace.entries still holds whatever its lookup left there, and the next lookup starts
    // after it.
    backtrace.entries.removeLastOrNull()
    val debugIdInAppField = ParamRecorder.recordAndGet<JsonValue>("debug_id_inapp", UInt::class.java, backtrace.entries, from.fields, "debug_id_inapp")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // Only a JsonNumber is accepted, converted with toUInt; any other kind, JsonNull included, is
    // a type error.
    val debugIdInApp = when (debugIdInAppField) {
        is JsonValue.JsonNumber -> debugIdInAppField.value.toUInt()
        else -> throw Error.ParserDecoding.create(
            debugIdInAppField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonNumber::class.java), debugIdInAppField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    val debugIdInWebViewField = ParamRecorder.recordAndGet<JsonValue>("debug_id_inwebview", UInt::class.java, backtrace.entries, from.fields, "debug_id_inwebview")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // Validated and converted, but not kept in the result
    when (debugIdInWebViewField) {
        is JsonValue.JsonNumber -> debugIdInWebViewField.value.toUInt()
        else -> throw Error.ParserDecoding.create(
            debugIdInWebViewField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonNumber::class.java), debugIdInWebViewField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    // debug_id_inapp becomes instanceId, the value submitOneOffScanResult compares with the
    // process-wide Lorvemex.instanceId before trusting isPassed.
    return OneOffScanResultInternal(
        isPassed,
        debugIdInApp,
    )
}

/**
 * Decodes seven fields in a fixed order: label, src, message, property_id, uh, debug_id_inapp and
 * debug_id_inwebview. Each uses the same lookup, check and pop sequence as the one-off decoder,
 * and the first missing or mistyped field throws.
 */
@Throws(Throwable::class)
internal fun WerrorInWebView.Companion.decode_Throws(
    from: JsonValue.JsonObject,
    backtrace: Digests.Backtrace
): WerrorInWebView {
    val labelField = ParamRecorder.recordAndGet<JsonValue>("label", String::class.java, backtrace.entries, from.fields, "label")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val label = when (labelField) {
        is JsonValue.JsonString -> labelField.value
        else -> throw Error.ParserDecoding.create(
            labelField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonString::class.java), labelField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    val srcField = ParamRecorder.recordAndGet<JsonValue>("src", String::class.java, backtrace.entries, from.fields, "src")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val src = when (srcField) {
        is JsonValue.JsonString -> srcField.value
        else -> throw Error.ParserDecoding.create(
            srcField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonString::class.java), srcField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    // Any JSON value is accepted as message
    val message = ParamRecorder.recordAndGet<JsonValue>("message", JsonValue::class.java, backtrace.entries, from.fields, "message")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    backtrace.entries.removeLastOrNull()
    // A string that PropertyIdFactory rejects throws with the factory's own error, not a type
    // mismatch.
    val propertyIdField = ParamRecorder.recordAndGet<JsonValue>("property_id", PropertyId::class.java, backtrace.entries, from.fields, "property_id")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    // A value that is not a string, for example a number, fails with
    // ParserDecodingJSONTypeUnexpected that lists JsonString as the only accepted kind.
    val propertyId = when (propertyIdField) {
        is JsonValue.JsonString -> when (val result = PropertyId.PropertyIdFactory.fromString(propertyIdField.value)) {
            is Result.Success -> result.value
            is Result.Failure -> throw Error.ParserDecoding.create(propertyIdField, backtrace, result.error)
        }
        else -> throw Error.ParserDecoding.create(
            propertyIdField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonString::class.java), propertyIdField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    val uhField = ParamRecorder.recordAndGet<JsonValue>("uh", String::class.java, backtrace.entries, from.fields, "uh")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val uh = when (uhField) {
        is JsonValue.JsonString -> uhField.value
        else -> throw Error.ParserDecoding.create(
            uhField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonString::class.java), uhField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    val debugIdInAppField = ParamRecorder.recordAndGet<JsonValue>("debug_id_inapp", UInt::class.java, backtrace.entries, from.fields, "debug_id_inapp")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val debugIdInApp = when (debugIdInAppField) {
        is JsonValue.JsonNumber -> debugIdInAppField.value.toUInt()
        else -> throw Error.ParserDecoding.create(
            debugIdInAppField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonNumber::class.java), debugIdInAppField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    val debugIdInWebViewField = ParamRecorder.recordAndGet<JsonValue>("debug_id_inwebview", UInt::class.java, backtrace.entries, from.fields, "debug_id_inwebview")
        ?: throw Error.ParserDecoding.create(from, backtrace, Error.ParserDecodingFieldMissingAtLocation)
    val debugIdInWebView = when (debugIdInWebViewField) {
        is JsonValue.JsonNumber -> debugIdInWebViewField.value.toUInt()
        else -> throw Error.ParserDecoding.create(
            debugIdInWebViewField,
            backtrace,
            Error.ParserDecodingJSONTypeUnexpected.create(arrayOf(JsonValue.JsonNumber::class.java), debugIdInWebViewField::class.java)
        )
    }
    backtrace.entries.removeLastOrNull()
    // debug_id_inapp fills instanceId, which submitWerror checks against Lorvemex.instanceId;
    // debugIdInWebView is kept and copied into the outgoing Werror.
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

/**
 * Holds one SDK instance's mutable state; fields that several threads touch are meant to be
 * guarded by lock, and UI work goes through mainHandler.
 * Access to the web view set and the config is expected to be coordinated through the lock.
 */
class Lorvemex internal constructor(val settings: Settings, internal var configHolder: AdConfig.ConfigPair, internal val scanningScriptSource: ScanningScriptSource) {
    /**
     * In the code shown it guards configHolder, scriptSlices, scanningScript, installedHooks,
     * scheduledTask, pendingCallbacks, webViews and reportingWebViews, and it is held only for
     * short reads and writes.
     */
    internal val lock = ReentrantLock()

    /**
     * Reads configHolder without taking lock; initialize takes the instance lock around this read
     * itself.
     */
    internal val stateProvider: AdConfig.ConfigPair get() = configHolder

    /**
     * Future of the periodic reloadConfig task. onScheduledTaskStored sets it, and
     * onScheduledTaskCancelled cancels and clears it, both under lock.
     */
    private var scheduledTask: ScheduledFuture<*>? = null

    /**
     * Holds the weak maps linking slot views, placement ids and web views, plus the listeners
     * waiting for a web view's placement id. Its own lock guards updates that span several of
     * those maps.
     */
    private val slotMatcher = SlotMatching.SlotMatcher()

    // One-off scan callbacks (and native ad scans) waiting for the result posted by their web view.
    private val pendingCallbacks = mutableMapOf<WebView, (Result<Boolean, Error>) -> Unit>()

    /**
     * Strong references to web views whose one-off result has just arrived. submitOneOffScanResult
     * adds one and drops it one second later, and untrackWebView can drop it sooner.
     */
    private val webViews = mutableSetOf<WebView>()

    /**
     * Main-thread handler for this instance's delayed work: the one-second release of webViews
     * entries and the three-second listener expiry set up in registerCallback.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * One client shared by every native scanning web view this instance creates. It holds the
     * instance only weakly, so those web views do not keep it alive.
     */
    private val webViewClient = LorvemexNativeScanningWebViewClient(WeakReference(this@Lorvemex))

    /**
     * Null until hooks are installed, and null while the runtime is Initial, Stopped or Failed;
     * only an Active state yields its value. installedHooks is read under lock, but the runtime
     * state is read after the lock is released.
     */
    internal val runtimeValue: Long?
        get() {
            val observer = lock.withLock { installedHooks } ?: return null
            return when (val state = observer.runtime.state) {
                is Runtime.State.Initial, is Runtime.State.Stopped, is Runtime.State.Failed -> null
                is Runtime.State.Active -> state.value
            }
        }

    /**
     * Instance form of mark. It registers the slot view under the placement id and starts matching
     * it to a web view. Any exception becomes an Unexpected error that is logged and sent as a
     * werror, and nothing is returned to the caller.
     */
    public fun mark0(valueToMark: SlotMatching.Marked, withPlacementId: String) {
        val unexpected: Error.Unexpected? = try {
            scanSlot(valueToMark, withPlacementId)
            null
        } catch (e: Throwable) {
            unexpectedError(e)
        }
        if (unexpected != null) {
            reportUnexpected(unexpected)
        }
    }

    // Logs the error and forwards it as a werror; any failure while doing so is swallowed.
    private fun reportUnexpected(unexpected: Error.Unexpected) {
        try {
            // The base config is read first so the werror carries this instance's current
            // settings. Werror.fromError may return null, in which case only the log line is
            // written.
            val config = lock.withLock { configHolder.baseConfig }
            val localizedMessage = unexpected.localizedMessage
            Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
            val werror = Werror.fromError(unexpected, config, instanceId)
            if (werror != null) {
                reportError(werror, config)
            }
        } catch (e: Throwable) {
        }
    }

    /**
     * Each public reportAd overload wraps the completion in ResultHandler and calls the internal
     * reportAd with a different AdSource. An exception thrown on the way reaches the completion as
     * an Unexpected failure instead of propagating.
     */
    public fun reportAd(
        report: AdReporter.Report,
        webView: WebView,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        val dispatcher = ResultHandler(this, completion)
        try {
            reportAd(report, AdSource.WebViewSource(webView), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    /**
     * Marked-slot variant. The web view is found through slot matching, so this fails with
     * SlotMatchingDisabledForAdReporter unless the reporter mode is WithSlotMatching.
     */
    public fun reportAd(
        report: AdReporter.Report,
        forMarkedItem: SlotMatching.Marked,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        val dispatcher = ResultHandler(this, completion)
        try {
            reportAd(report, AdSource.MarkedSource(forMarkedItem), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    /**
     * Placement-id variant. It needs reporter mode WithSlotMatching and a slot registered earlier
     * under this id through mark; otherwise the lookup fails with SlotNotMatchesGivenPlacementId.
     */
    public fun reportAd(
        report: AdReporter.Report,
        forPlacementId: String,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        val dispatcher = ResultHandler(this, completion)
        try {
            reportAd(report, AdSource.PlacementSource(forPlacementId), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    /**
     * Instance form of the deprecated static submitNativeAd. The completion later gets whether the
     * ad passed the scan, or an error.
     */
    public fun submitNativeAd0(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
        val dispatcher = ResultHandler(this, completion)
        try {
            submitNativeAd(this, nativeAd, dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    internal fun onWebViewLoaded(webView: WebView) {
        // A forced rematch drops the web view's current slot binding and searches again from its
        // position in the view tree after the page load.
        checkSlotMatching(webView, true, null)
    }

    // Decodes a werror posted by a web view; returns the error when the payload is rejected.
    @Throws(Error.ParserDecoding::class, JSONException::class)

    internal fun submitWerror(webView: WebView, payload: String): Error? {
        // Runs a pipeline: base64 decode, JSON decode into WerrorInWebView, then an instance id
        // check. A failure at either decode step becomes WerrorSubmissionFailed carrying the raw
        // payload, and a foreign id becomes WerrorSubmissionFailedWrongId. Only an accepted werror
        // is sent, using the config read here before decoding starts.
        val config = lock.withLock { configHolder.baseConfig }
        val decoder = Digests.ParserFunctions
        val decoded: Result<ByteArray, Error> = when (val result = decoder.decodeBase64(payload)) {
            is Result.Success -> Result.Success(result.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, result.error))
        }
        val parsed: Result<WerrorInWebView, Error> = when (decoded) {
            is Result.Success -> decoder.parseJson(decoded.value, WerrorInWebView.Companion::fromJson, decoder.toJsonObject)
            is Result.Failure -> Result.Failure(decoded.error)
        }
        val received: Result<WerrorInWebView, Error> = when (parsed) {
            is Result.Success -> Result.Success(parsed.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, parsed.error))
        }
        val accepted: Result<Werror, Error> = when (received) {
            is Result.Success -> {
                val inWebViewWerror = received.value
                // Inside run the bare names bind to the decoded record's members, so instanceId
                // here is the page's id, not the companion's.
                val werror = inWebViewWerror.run { Werror(label, src, message, propertyId, uh, instanceId, debugIdInWebView) }
                // A payload whose debug_id_inapp differs from this process's random instanceId is
                // rejected and nothing is sent.
                if (inWebViewWerror.instanceId == instanceId) {
                    Result.Success(werror)
                } else {
                    Result.Failure(Error.WerrorSubmissionFailedWrongId.create(payload))
                }
            }
            is Result.Failure -> Result.Failure(received.error)
        }
        when (accepted) {
            is Result.Success -> reportError(accepted.value, config)
            is Result.Failure -> {}
        }
        // Null means the werror was accepted and sent; otherwise the caller receives the reason it
        // was rejected.
        return when (accepted) {
            is Result.Success -> null
            is Result.Failure -> accepted.error
        }
    }

    // Delivers a one-off scan result posted by a web view to the callback waiting for it.
    @Throws(Error.ParserDecoding::class, JSONException::class)

    internal fun submitOneOffScanResult(webView: WebView, payload: String) {
        // Runs a non-forced slot match first, then claims the callback that submitNativeAd
        // registered for this web view. Removing it under lock means a second result, or a later
        // render-process-gone event for the same view, finds nothing and is dropped.
        checkSlotMatching(webView, false, null)
        lock.withLock { configHolder.baseConfig }
        val (wasPending, callback) = lock.withLock {
            val callback = pendingCallbacks.remove(webView)
            val wasPending = callback != null
            if (wasPending) {
                webViews.add(webView)
            }
            Pair(wasPending, callback)
        }
        if (wasPending) {
            // The web view stays strongly referenced in webViews for 1000 ms after its result
            // arrives, then the delayed task removes it under lock.
            mainHandler.postDelayed({ lock.withLock { webViews.remove(webView) } }, 1000L)
        }
        if (callback != null) {
            val decoder = Digests.ParserFunctions
            // Decoding follows the same order as submitWerror: base64, JSON into
            // OneOffScanResultInternal, then the instance id check. Failures at either decode step
            // become OneOffScanResultSubmissionFailed with the payload, and a foreign id becomes
            // OneOffScanResultSubmissionFailedWrongId.
            val decoded: Result<Boolean, Error> = when (val result = decoder.decodeBase64(payload)) {
                is Result.Success -> {
                    when (val parsed = decoder.parseJson(result.value, OneOffScanResultInternal.Companion::fromJson, decoder.toJsonObject)) {
                        is Result.Success -> {
                            val scanResult = parsed.value
                            if (scanResult.instanceId == instanceId) {
                                Result.Success(scanResult.isPassed)
                            } else {
                                Result.Failure(Error.OneOffScanResultSubmissionFailedWrongId.create(payload))
                            }
                        }
                        is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, parsed.error))
                    }
                }
                is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, result.error))
            }
            // Runs on the thread that delivered the payload and outside the lock. When no callback
            // was waiting, the payload is never decoded.
            callback(decoded)
        }
    }

    /**
     * Native ad variant. The ad's data is rendered into a new scanning web view before the report
     * can run, so it needs the application context.
     */
    fun reportAd(report: AdReporter.Report, nativeAd: NativeAd, completion: Completion<Result<Unit, Error>>) {
        val onResult = ResultHandler(this, completion)
        try {
            reportAd(report, AdSource.NativeAdSource(nativeAd), onResult)
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.create(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            onResult.invoke(Result.Failure(unexpected))
        }
    }

    /**
     * Adds a listener that wants the web view's placement id once the web view is matched to a
     * slot. resolvePlacementId calls this while holding slotMatcher.lock, and the listeners map is
     * not locked here. Each registration expires after 3000 ms through unsubscribeListener.
     */
    internal fun registerCallback(webView: WebView, callback: (String) -> Unit) {
        val registry = slotMatcher
        val registryLock = registry.lock
        val callbacks = registry.listeners
        val list = callbacks[webView]
        if (list == null) {
            callbacks[webView] = mutableListOf<(String) -> Unit>(callback)
        } else {
            list.add(callback)
        }
        mainHandler.postDelayed({
            // The same lambda instance is passed, so the expiry can find and remove exactly this
            // listener and no other.
            unsubscribeListener(this, registryLock, webView, callback, registry)
        }, 3000L)
    }

    /**
     * Decides, for one page load, whether to send an environment sample and whether a scanning
     * script can be injected. Two gates come first: isSampled, else LorvemexDisabled, then
     * isIntegrationEnabled, else IntegrationDisabled. Past those gates the result is always
     * Success, holding an optional AdEnvironment and a separate injection result.
     */
    internal fun prepareScan(
        baseUrl: String?, shouldConvertWebView: Boolean, config: AdConfig
    ): Result<HtmlInjectionOutcome, Error> {
        return if (config.isSampled) {
            if (config.isIntegrationEnabled) {
                // One fresh draw serves both kinds of load. Native ads (shouldConvertWebView true)
                // compare it with scanningThreshold and gate scanning on isVirtualMemoryEnabled.
                // Other web views compare it with sampleRate and gate scanning on
                // isVirtualMemoryCheck. For example, a draw of 0.3 with sampleRate 0.25 sends no
                // sample, yet injection can still go ahead.
                val rand = Random().nextDouble()
                val (shouldSample, isScanningEnabled) = when (shouldConvertWebView) {
                    true -> (rand < config.scanningThreshold) to config.isVirtualMemoryEnabled
                    false -> (rand < config.sampleRate) to config.isVirtualMemoryCheck
                }
                val adEnvironment = if (shouldSample) {
                    AdEnvironment(baseUrl, shouldConvertWebView, configRandom, config.integrationsList, Environment.current)
                } else {
                    null
                }
                val injectionResult: Result<ScriptInjector, Error> = if (isScanningEnabled) {
                    // Either reading may be null, and a null reading never counts as over its
                    // limit. MemoryThreshold.None switches that check off. Usage equal to the
                    // limit already counts as reached, because the comparison is >=.
                    val memoryUsage = Runtime.memoryUsage(AppContextHolder.appContext)
                    val systemUsage = memoryUsage.systemUsage
                    val heapUsage = memoryUsage.heapUsage
                    val systemLimitReached = when (val limit = config.deviceMemoryThreshold) {
                        MemoryThreshold.None -> false
                        is MemoryThreshold.Max -> systemUsage != null && systemUsage >= limit.value
                    }
                    val heapLimitReached = when (val limit = config.virtualMemoryThreshold) {
                        MemoryThreshold.None -> false
                        is MemoryThreshold.Max -> heapUsage != null && heapUsage >= limit.value
                    }
                    if (!systemLimitReached && !heapLimitReached) {
                        // Targeting lists only apply when shouldConvertWebView is false
                        val shouldFilterTargets = !shouldConvertWebView
                        val isTargetAllowed = if (shouldFilterTargets) {
                            // The targeting mode decides the default and which list overrides it
                            val (primary, secondary, defaultAllowed) = when (config.exclusionPolicy.ordinal) {
                                0 -> Triple(config.exclusionExclude, config.exclusionInclude, true)
                                1 -> Triple(config.exclusionInclude, config.exclusionExclude, false)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // In exclude mode (ordinal 0) a URL is blocked only when an exclude
                            // pattern matches and no include pattern does. In include mode
                            // (ordinal 1) a URL is allowed only when an include pattern matches
                            // and no exclude pattern does. A null baseUrl matches nothing, so it
                            // is allowed in exclude mode and blocked in include mode.
                            if (primary.matches(baseUrl) && !secondary.matches(baseUrl)) {
                                !defaultAllowed
                            } else {
                                defaultAllowed
                            }
                        } else {
                            true
                        }
                        if (isTargetAllowed) {
                            // scriptSlices stays null until a filled template has been stored, so
                            // loads before that fail with ScanningScriptIntegration.
                            val bundle = lock.withLock { scriptSlices }
                            val compiledScript: Result<Script, Error> = if (bundle == null) {
                                Result.Failure(Error.ScanningNotAvailableUponIntegration)
                            } else {
                                // Only the monitoring script text is taken; ScriptInjector later
                                // places it into the page HTML.
                                Result.Success(bundle.compiledScriptForWebViewToMonitor)
                            }
                            when (compiledScript) {
                                is Result.Success -> Result.Success(ScriptInjector(compiledScript.value.text))
                                is Result.Failure -> Result.Failure(
                                    Error.ScanningScriptIntegration.create(Error.ScanningNotAvailableUponIntegration)
                                )
                            }
                        } else {
                            Result.Failure(Error.ScanningTargetExcluded)
                        }
                    } else {
                        Result.Failure(Error.ScanningDisabledDueToMemoryThreshold.create(heapUsage, systemUsage))
                    }
                } else {
                    Result.Failure(Error.ScanningDisabled)
                }
                // The outer Success means only that Lorvemex and the integration are enabled. The
                // caller must still inspect injectionResult to see whether a script will be
                // injected.
                Result.Success(HtmlInjectionOutcome(adEnvironment, injectionResult))
            } else {
                Result.Failure(Error.IntegrationDisabled)
            }
        } else {
            Result.Failure(Error.LorvemexDisabled)
        }
    }

    /**
     * Entry point for regular web views. It runs prepareScan with shouldConvertWebView false and
     * sends the environment sample when one was drawn. On success it returns the page HTML with
     * the script injected and the web view set up by attachWebView. The sample is sent even when
     * injection then fails and is wrapped in HookW1.
     */
    internal fun hookWebView(
        webView: WebView,
        webViewContentString: String,
        baseUrl: String?,
    ): Result<String, Error> {
        val config = lock.withLock { configHolder.baseConfig }
        val result = prepareScan(baseUrl, false, config)
        return when (result) {
            is Result.Success -> {
                val outcome = result.value
                val adEnvironment = outcome.adEnvironment
                if (adEnvironment != null) {
                    submitAdEnvironmentSample(adEnvironment, config)
                }
                when (val injection = outcome.htmlInjectionResult) {
                    is Result.Success -> Result.Success(
                        attachWebView(webView, injection.value, webViewContentString).value
                    )
                    is Result.Failure -> Result.Failure(Error.HookW1.create(injection.error))
                }
            }
            is Result.Failure -> Result.Failure(result.error)
        }
    }

    /**
     * Only a web view with a waiting one-off callback gets a result. The callback is removed and
     * fails with OneOffScanResultWebViewRenderProcessGone, carrying the URL and the exit details,
     * which are null below API 26.
     */
    internal fun onRenderProcessGone(
        webView: WebView, didCrash: Boolean?, renderPriorityAtExit: Int?
    ) {
        val callback = lock.withLock { pendingCallbacks.remove(webView) }
        if (callback != null) {
            callback(
                Result.Failure(
                    Error.OneOffScanResultWebViewRenderProcessGone.create(
                        webView.url, didCrash, renderPriorityAtExit
                    )
                )
            )
        }
    }

    /**
     * Handles a detection report posted by a web view. The detection mode decides whether anyone
     * receives it (Disabled does nothing) and whether delivery may wait for slot matching
     * (WithSlotMatching only). Every delivery goes through deliver, that is onDetectionEvent,
     * which reports failures and posts an empty event in their place.
     */
    internal fun onDetectionReport(webView: WebView, payload: String) {
        val config = lock.withLock { configHolder.baseConfig }
        val (callback, shouldRegister) = when (val mode = config.detectionMode) {
            is DetectionObserving.Mode.Disabled -> Pair<Callback<Pair<WebView, DetectionObserving.Event>>?, Boolean>(null, false)
            is DetectionObserving.Mode.WithoutSlotMatching -> Pair<Callback<Pair<WebView, DetectionObserving.Event>>?, Boolean>(mode.callback, false)
            is DetectionObserving.Mode.WithSlotMatching -> Pair<Callback<Pair<WebView, DetectionObserving.Event>>?, Boolean>(mode.callback, true)
        }

        if (callback != null) {
            val deliver: (Result<DetectionObserving.Event, Error>) -> Unit = { onDetectionEvent(this, webView, callback, it) }
            var result: Result<DetectionObserving.Event, Error>? = null
            try {
                var shouldDeliverNow = true
                // With debugging on, the raw payload is sent as a werror before any decoding, so
                // even reports that fail to decode are captured.
                if (config.isDebugEnabled) {
                    val detectionPayload = Report.ReportFactory().detectionSubmit(payload)
                    val werror = Werror.fromReport(detectionPayload, config.appInfo, instanceId)
                    reportWerror(werror, config)
                }
                // The payload must be base64 of a JSON object whose instance id equals this
                // process's. Either decode failure becomes
                // DetectionReportSubmissionFailedWithError, and a foreign id becomes
                // DetectionReportSubmissionFailedWrongId.
                val decoded = Digests.decodeBase64(payload)
                val verified: Result<DetectionObserving.WebViewReports.WebViewReport, Error> = when (decoded) {
                    is Result.Success -> {
                        val parsed = Digests.parseJson(
                            decoded.value,
                            ReportFromWebViewDecoder(DetectionObserving.WebViewReports.WebViewReport.Companion),
                            Digests.toJsonObject
                        )
                        when (parsed) {
                            is Result.Success -> {
                                val report = parsed.value
                                if (report.instanceId == instanceId) {
                                    Result.Success(report)
                                } else {
                                    Result.Failure(Error.DetectionReportSubmissionFailedWrongId.create(payload))
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.DetectionReportSubmissionFailedWithError.create(payload, parsed.error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.DetectionReportSubmissionFailedWithError.create(payload, decoded.error)
                    )
                }

                val handler = InAppDetectionReporter(config)
                var error: Error? = null
                var data: DetectionObserving.WebViewReports.ReportData? = null
                when (verified) {
                    is Result.Success -> {
                        var adType: String? = null
                        // The ad type is read by reflection on the web view's class. A failure
                        // leaves adType null and is reported below, but the report is still
                        // converted with a null type.
                        when (val adTypeResult = detectAdType(webView)) {
                            is Result.Success -> adType = adTypeResult.value
                            is Result.Failure -> error = adTypeResult.error
                        }
                        data = DetectionObserving.WebViewReports.ReportData.Converter.fromWebViewReport(verified.value, adType)
                        // This is the deferred path. When the type is outside
                        // WebViewReports.adTypes (a null type included) and the mode is
                        // WithSlotMatching, the event waits for a placement id.
                        // DetectionEventHandler receives deliver, the handler and the data, and
                        // data is cleared so nothing is delivered now.
                        if (!isObservedForDetection(adType) && shouldRegister) {
                            // Delivered at once if the slot already has a placement id, otherwise once it is matched
                            resolvePlacementId(webView, DetectionEventHandler(this, deliver, handler, data))
                            shouldDeliverNow = false
                            data = null
                        }
                    }
                    is Result.Failure -> error = verified.error
                }
                if (error != null) {
                    val werror = Werror.fromError(error, config, instanceId)
                    if (werror != null) {
                        reportWerror(werror, config)
                    }
                }
                // This is the immediate path: handler(data, null) builds the event. data is still
                // null when verification failed, and that error has already been reported above.
                if (shouldDeliverNow) {
                    val event = handler(data, null)
                    result = Result.Success(event)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                result = Result.Failure(unexpected)
            }
            // result stays null only on the deferred path, where DetectionEventHandler has taken
            // over delivery.
            if (result != null) {
                deliver(result)
            }
        }
    }

    /**
     * Raw downloaded template. applyConfig keeps it so that a later config with the same script
     * URL can refill it without downloading again. onScanningScriptDownloaded sets it and
     * onScanningScriptRemoved clears it.
     */
    internal var scanningScript: TextHolder? = null

    /**
     * Set from a successful hook install and cleared by a successful uninstall; runtimeValue and
     * applyConfig read it under lock.
     */
    internal var installedHooks: InstalledHooks? = null

    /**
     * Web views with an ad report in progress. onReportAdResult adds to it, and a failed add means
     * a report for that view is already running.
     */
    internal val reportingWebViews = LinkedHashSet<WebView>() // Lock-protected

    /**
     * Logs the error, then sends it as a werror with the current base config when Werror.fromError
     * yields one. Unlike reportUnexpected, an exception thrown here reaches the caller.
     */
    internal fun reportError(error: Error) {
        val config = lock.withLock { configHolder.baseConfig }
        val localizedMessage = error.localizedMessage
        Log.e("LorvemexSDK", "Error: <" + (localizedMessage ?: "No description") + ">")
        Werror.fromError(error, config, instanceId)?.let { reportWerror(it, config) }
    }

    /**
     * Registers the slot view under the placement id and looks up its web view. The matched web
     * view is discarded; only a failure is logged and reported, through logMatchDownError.
     * Registration happens inside getWebViewForSlot and only in automatic mode, so with matching
     * disabled nothing is recorded and SlotMatchingDisabled is reported.
     */
    internal fun scanSlot(source: SlotMatching.Marked, placementId: String) {
        val slotView: View = when (source) {
            is SlotMatching.Marked.SlotView -> source.slotView
        }
        val slotMatcherRequest = SlotMatching.SlotMatcher.Target.Slot(slotView, placementId)
        getWebViewForSlot(slotMatcherRequest) { logMatchDownError(this, it) }
    }

    /**
     * Resolves the source to a web view, then hands the slices and the web view to
     * onReportAdResult. Config and scriptSlices are read in one critical section so they belong
     * together. Web view sources resolve at once. Marked and placement sources resolve through
     * slot matching, and native ads through a freshly loaded web view, so those three finish later
     * through adReportComplete.
     */
    internal fun reportAd(
        report: AdReporter.Report,
        source: AdSource,
        completion: (Result<Unit, Error>) -> Unit,
    ) {
        val (config, slices) = lock.withLock {
            configHolder.baseConfig to scriptSlices
        }
        val adReportMode = config.reporterMode
        val isSlotMatchingEnabled = when (adReportMode) {
            AdReporter.Mode.WithSlotMatching -> true
            AdReporter.Mode.WithoutSlotMatching -> false
        }
        val adReportComplete: (Result<Pair<ScriptSlices, WebView?>, Error>) -> Unit = {
            onReportAdResult(this, completion, lock, report, it)
        }
        // A null result means the completion is invoked later by an asynchronous step
        val syncResult: Result<Pair<ScriptSlices, WebView?>, Error>? = try {
            // isLoggingEnabled gates reporting entirely, giving ReportAdDisabled otherwise.
            // Missing slices fail next, before the source is looked at.
            if (config.isLoggingEnabled) {
                if (slices == null) {
                    Result.Failure(Error.ScanningNotAvailableUponAdReport)
                } else {
                    when (source) {
                        is AdSource.WebViewSource -> {
                            val webView = source.webView
                            Result.Success(slices to webView)
                        }
                        is AdSource.MarkedSource -> {
                            val marked = source.marked
                            if (!isSlotMatchingEnabled) {
                                Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                            } else {
                                val slotView: View = when (marked) {
                                    is SlotMatching.Marked.SlotView -> marked.slotView
                                }
                                // Target.View only reads an existing binding or searches the
                                // slot's subtree; unlike scanSlot, it never registers a placement.
                                getWebViewForSlot(
                                    SlotMatching.SlotMatcher.Target.View(slotView),
                                    WebViewMatchResultMapper(this, adReportComplete, slices)
                                )
                                null
                            }
                        }
                        is AdSource.PlacementSource -> {
                            val placement = source.placementId
                            if (!isSlotMatchingEnabled) {
                                Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                            } else {
                                // The placement must have been registered earlier through a Slot
                                // target; its slot view's bound web view, or the single web view
                                // found inside it, is then used.
                                getWebViewForSlot(
                                    SlotMatching.SlotMatcher.Target.PlacementId(placement),
                                    WebViewMatchResultMapperAlt(this, adReportComplete, slices)
                                )
                                null
                            }
                        }
                        is AdSource.NativeAdSource -> {
                            val nativeAd = source.nativeAd
                            val context: Context? = AppContextHolder.appContext
                            val result: Result<Triple<WebView, String, String>, Error> = if (context == null) {
                                Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
                            } else {
                                when (val it = NativeAd.extractAdData(nativeAd)) {
                                    is Result.Success -> {
                                        when (val json = AdDataRecord.AdDataEncoder.encode(it.value)) {
                                            is Result.Success -> {
                                                val rawHtml = json.value
                                                // Setup mirrors submitNativeAd, except that no
                                                // script is attached and no one-off callback is
                                                // registered.
                                                val webView = LorvemexNativeScanningWebView(context)
                                                webView.webViewClient = webViewClient
                                                webView.tag = 9998
                                                webView.settings.javaScriptEnabled = true
                                                val baseUrl = when (nativeAd) {
                                                    is NativeAd.GMA -> "https://nn.adscan.example"
                                                    is NativeAd.GMACustom -> "https://cn.adscan.example"
                                                }
                                                Result.Success(Triple(webView, rawHtml, baseUrl))
                                            }
                                            is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(json.error))
                                        }
                                    }
                                    is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.create(it.error))
                                }
                            }
                            when (result) {
                                is Result.Success -> {
                                    val (webView, rawHtml, baseUrl) = result.value
                                    // WebViewLoadDataTask carries everything needed to load the
                                    // page on the main thread, as WebView calls require, and later
                                    // calls adReportComplete.
                                    MainThreadPoster.post(
                                        WebViewLoadDataTask(this, slices, webView, adReportComplete, baseUrl, rawHtml)
                                    )
                                    null
                                }
                                is Result.Failure -> Result.Failure(result.error)
                            }
                        }
                    }
                }
            } else {
                Result.Failure(Error.ReportAdDisabled)
            }
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.create(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        // Results decided synchronously, failures included, reach onReportAdResult here. Branches
        // that returned null finish through adReportComplete from their own asynchronous steps.
        if (syncResult != null) {
            adReportComplete(syncResult)
        }
    }

    /**
     * Prepares a web view before its content loads. JavaScript is enabled and an interface object
     * is registered under ScanningScriptSource.Salt.MessageNames.randomName.
     * addJavascriptInterface only affects pages loaded afterwards, so this must precede
     * loadDataWithBaseURL. Slot matching runs now if the view is already in a window, otherwise
     * when AttachListener sees it attached. The return value is rawHtml with the script injected.
     */
    internal fun attachWebView(webView: WebView, scriptInjector: ScriptInjector, rawHtml: String): Result.Success<String> {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebView_Interface(this, webView), ScanningScriptSource.Salt.MessageNames.randomName)
        // The attach path holds both objects only weakly. The code below reads them back and skips
        // matching if either has been collected.
        val lorvemexRef = WeakReference(this)
        val webViewRef = WeakReference(webView)
        if (webView.isAttachedToWindow) {
            // View is already attached.
            val unexpected = try {
                val lorvemex = lorvemexRef.get()
                if (lorvemex != null) {
                    val view = webViewRef.get()
                    if (view != null) {
                        lorvemex.checkSlotMatching(view, true, null)
                    }
                }
                null
            } catch (e: Throwable) {
                val wrapped = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $wrapped")
                } catch (ignored: Throwable) {
                }
                wrapped
            }
            if (unexpected != null) {
                try {
                    reportError(unexpected)
                } catch (ignored: Throwable) {
                }
            }
        } else {
            webView.addOnAttachStateChangeListener(AttachListener(webView, this, lorvemexRef, webViewRef))
        }
        return Result.Success(scriptInjector.injectScript(rawHtml))
    }

    @Throws(MalformedURLException::class)

    internal fun fetchConfig(configOld: AdConfig, completion: (Result<AdConfig.ConfigPair, Error>) -> Unit) {
        // Downloads the app config built from configOld's server and property id. onConfigFetched
        // then turns it into a ConfigPair, reports a failure, and calls completion on the main
        // thread, where download results arrive.
        requestAppConfig(configOld) { onConfigFetched(this, completion, it) }
    }

    /**
     * Compiled script pieces used for page injection and ad reports. It is null until a template
     * has been filled, and cleared when scanning stops.
     */
    @JvmField
    internal var scriptSlices: ScriptSlices? = null

    /**
     * Outcome of the lookup in resolvePlacementId. Placed carries an id for immediate delivery.
     * Idle means a slot is bound without an id, so the listener waits. Cleared means no slot is
     * bound, so the listener waits and a new match is started.
     */
    sealed class PlacementState {
        object Idle : PlacementState()
        class Placed(@JvmField val placementId: String) : PlacementState()
        object Cleared : PlacementState()
    }

    @Throws(MalformedURLException::class)

    internal fun update(
        configWithWebViewOverridesNew: AdConfig.ConfigPair,
        configWithWebViewOverridesOld: AdConfig.ConfigPair,
        reloadScanningScript: Boolean,
        applySavedState: Boolean,
        completion: (Result<Unit, Error>) -> Unit
    ) {
        // Wires this instance's state setters into UpdateCallbacks in the order its constructor
        // takes them, then applies the new config. applyConfig reads the old config from
        // configHolder itself.
        applyConfig(
            configWithWebViewOverridesNew,
            reloadScanningScript,
            applySavedState,
            UpdateCallbacks(
                { onHandleReleased(this, it) },
                { onHandleReceived(this, it) },
                { onScanningScriptRemoved(it) },
                { onScanningScriptDownloaded(it) },
                { onScriptSlicesRemoved(it) },
                { onScriptSlicesCompiled(it) },
                { onScheduledTaskCancelled(it) },
                { onScheduledTaskStored(it) },
                { mapUpdateResult(completion, it) }
            )
        )
    }

    /**
     * Swaps in the new config and works out what to do. With reloadScanningScript true (initial
     * setup) it acts on the new config alone; otherwise it acts only on transitions between old
     * and new. The steps run in a fixed order: uninstall or install hooks, stop scanning, clear
     * slices, download or refill the template, cancel and reschedule the reload task, then
     * complete if no download is outstanding.
     */
    @Throws(MalformedURLException::class)

    internal fun applyConfig(
        config: AdConfig.ConfigPair,
        reloadScanningScript: Boolean,
        applySavedState: Boolean,
        callbacks: UpdateCallbacks
    ) {
        val oldConfigWrapper: AdConfig.ConfigPair
        val oldTemplate: TextHolder?
        val oldHooksManager: InstalledHooks?
        lock.withLock {
            // The old config, template and hooks are captured in the same critical section that
            // installs the new config, so every comparison below works on one consistent snapshot.
            oldConfigWrapper = configHolder.copy()
            oldTemplate = scanningScript
            oldHooksManager = installedHooks
            configHolder = config
        }
        val newConfig = config.baseConfig
        val oldConfig = oldConfigWrapper.baseConfig

        val adapterState = this.scanningScriptSource

        // The InAppUpdate report is gated and addressed by the old config, but describes the new
        // config together with configRandom.
        if (oldConfig.isInAppEnabled) {
            val newConfigReport = Report(
                "InAppUpdate",
                JsonValue.JsonObject(
                    mapOf(
                        "configRandom" to JsonValue.JsonNumber(configRandom),
                        "additionalConfigsRandomOverride" to JsonValue.JsonNull,
                        "config" to AdConfig.encodeConfig(newConfig)
                    )
                )
            )
            reportWerror(Werror.fromReport(newConfigReport, newConfig.appInfo, instanceId), oldConfig)
        }

        val url = newConfig.buildScanningScriptUrl()

        // newConfigSendsReport decides whether a template is needed, and newConfigScans decides
        // whether hooks are needed. The two differ only in the last clause: isVirtualMemoryCheck
        // versus sampleRate > 0. For example, a config that is sampled, has scanning on, in-app
        // scanning off, sampleRate 0.1 and no memory check gets hooks but no template.
        val newConfigSendsReport = newConfig.isSampled &&
            newConfig.isScanningEnabled &&
            (newConfig.isInAppScanning || newConfig.isVirtualMemoryCheck)
        val newConfigScans =
            newConfig.isSampled &&
            newConfig.isScanningEnabled &&
            (newConfig.isInAppScanning || newConfig.sampleRate > 0.0)
        // The reload interval comes from configTimeToLive and is handed to the scheduler in
        // seconds. An unsampled config never schedules reloads.
        val newInterval: Double? = if (newConfig.isSampled) {
            when (val ttl = newConfig.configTimeToLive) {
                is RefreshInterval.FixedInterval -> ttl.value
                is RefreshInterval.NoInterval -> null
            }
        } else {
            null
        }

        var scheduledTaskInterval: Double? = null
        var shouldDownloadScanningScript = newConfigSendsReport
        val shouldApplyScanningScript: Boolean
        var shouldInstallHooks = newConfigScans
        val shouldUninstallHooks: Boolean
        val shouldStopScanning: Boolean
        val shouldClearScanningState: Boolean
        val shouldCancelScheduledTask: Boolean

        // On initial setup nothing existed before, so nothing is cancelled, stopped or
        // uninstalled, and the reload task starts whenever the new config has an interval.
        if (reloadScanningScript) {
            scheduledTaskInterval = newInterval
            shouldApplyScanningScript = newConfigSendsReport
            shouldClearScanningState = false
            shouldUninstallHooks = false
            shouldStopScanning = false
            shouldCancelScheduledTask = false
        } else {
            val oldConfigSendsReport = oldConfig.isSampled &&
                oldConfig.isScanningEnabled &&
                (oldConfig.isInAppScanning || oldConfig.isVirtualMemoryCheck)
            val oldUrl = oldConfig.buildScanningScriptUrl()
            val oldInterval: Double? = if (oldConfig.isSampled) {
                when (val ttl = oldConfig.configTimeToLive) {
                    is RefreshInterval.FixedInterval -> ttl.value
                    is RefreshInterval.NoInterval -> null
                }
            } else {
                null
            }
            val oldConfigScans =
                oldConfig.isSampled && oldConfig.isScanningEnabled &&
                (oldConfig.isInAppScanning || oldConfig.sampleRate > 0.0)

            // Scanning stops only on the transition from sending reports to not sending them; the
            // same transition clears the compiled slices below.
            shouldStopScanning = oldConfigSendsReport && !newConfigSendsReport

            if (newConfigSendsReport) {
                // applySavedState, or an old config that needed no template, forces a fresh
                // download.
                if (!applySavedState && oldConfigSendsReport) {
                    // The template only needs downloading again when the script URL changed
                    val oldUri: Result<URI, Error> = try {
                        Result.Success(oldUrl.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.create(false, oldUrl, e))
                    }

                    if (oldUri is Result.Failure) {
                        val werror = Werror.fromError(oldUri.error, oldConfig, instanceId)
                        if (werror != null) reportWerror(werror, oldConfig)
                    }

                    val newUri: Result<URI, Error> = try {
                        Result.Success(url.toURI())
                    } catch (e: URISyntaxException) {
                        Result.Failure(Error.UpdateScanningScriptURI.create(true, url, e))
                    }

                    if (newUri is Result.Failure) {
                        val werror = Werror.fromError(newUri.error, oldConfig, instanceId)
                        if (werror != null) reportWerror(werror, oldConfig)
                    }

                    val sameUrlResult: Result<Boolean, Error> = when (newUri) {
                        is Result.Success -> when (oldUri) {
                            is Result.Success -> Result.Success(newUri.value == oldUri.value)
                            is Result.Failure -> Result.Failure(oldUri.error)
                        }
                        is Result.Failure -> Result.Failure(newUri.error)
                    }
                    val urlUnchanged = when (sameUrlResult) {
                        is Result.Success -> sameUrlResult.value
                        is Result.Failure -> false
                    }

                    // When the URL is the same, the old template is kept and refilled only if
                    // configForAllWebViews changed. A URL that fails to parse counts as changed
                    // and forces a download; that parse failure has already been reported above.
                    if (urlUnchanged) {
                        shouldApplyScanningScript =
                            oldConfigWrapper.configForAllWebViews.value != config.configForAllWebViews.value
                        shouldDownloadScanningScript = false
                    } else {
                        shouldApplyScanningScript = true
                        shouldDownloadScanningScript = true
                    }
                } else {
                    shouldApplyScanningScript = true
                    shouldDownloadScanningScript = true
                }
            } else {
                shouldApplyScanningScript = false
                shouldDownloadScanningScript = false
            }

            // Example: old 3600 and new 1800 cancels the old task and schedules a new one. Old
            // null and new 1800 only schedules. Old 3600 and new null only cancels.
            if (newInterval != oldInterval) {
                scheduledTaskInterval = newInterval
                shouldCancelScheduledTask = oldInterval != null
            } else {
                shouldCancelScheduledTask = false
            }
            // Hooks follow transitions only, so an unchanged scanning state leaves installed hooks
            // alone.
            shouldUninstallHooks = oldConfigScans && !newConfigScans
            shouldInstallHooks = !oldConfigScans && newConfigScans
            shouldClearScanningState = shouldStopScanning
        }

        // A missing hooks manager counts as already uninstalled. The uninstall status is mapped by
        // ordinal: 0 to Hook5, 1 to success, 2 to Hook6.
        if (shouldUninstallHooks) {
            if (oldHooksManager == null) {
                callbacks.reportUninstallResult(Result.Success(Unit))
            } else {
                val installed = oldHooksManager.runtime
                val uninstallResult: Result<Unit, Error> = when (Runtime.uninstall(installed.hookState).ordinal) {
                    0 -> Result.Failure(Error.Hook5.create())
                    1 -> Result.Success(Unit)
                    2 -> Result.Failure(Error.Hook6.create())
                    else -> throw NoWhenBranchMatchedException()
                }
                callbacks.reportUninstallResult(uninstallResult)
            }
        }

        if (shouldInstallHooks) {
            // Existing hooks are reused. Otherwise two runtime hooks are installed, each for a
            // method signature of five String parameters. Every hook state is wrapped in a
            // RuntimeHandle, but only the Installed state produces InstalledHooks.
            if (oldHooksManager == null) {
                val hookState = Runtime.install(
                    Runtime.Signature(
                        arrayOf<Class<*>>(
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java
                        )
                    ),
                    Runtime.Signature(
                        arrayOf<Class<*>>(
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java,
                            String::class.java
                        )
                    )
                )
                val attempt = when (hookState) {
                    is Runtime.HookState.Hook0Failed ->
                        SwizzleResult(Result.Failure(Error.Hook0.create()), RuntimeHandle(hookState))
                    is Runtime.HookState.Hook1Failed ->
                        SwizzleResult(Result.Failure(Error.Hook1.create()), RuntimeHandle(hookState))
                    is Runtime.HookState.Installed ->
                        SwizzleResult(Result.Success(Unit), RuntimeHandle(hookState))
                    is Runtime.HookState.Hook4Failed ->
                        SwizzleResult(
                            Result.Failure(Error.Hook4.create(hookState.message)),
                            RuntimeHandle(hookState)
                        )
                }
                when (val installResult = attempt.result) {
                    is Result.Success ->
                        callbacks.reportInstallHooksResult(Result.Success(InstalledHooks(attempt.swizzleInfo)))
                    is Result.Failure ->
                        callbacks.reportInstallHooksResult(Result.Failure(installResult.error))
                }
            } else {
                callbacks.reportInstallHooksResult(Result.Success(oldHooksManager))
            }
        }

        if (shouldStopScanning) {
            val success = callbacks.stateLock.withLock { Result.Success(Unit) }
            callbacks.removeScanTemplateCallback(success)
        }

        if (shouldClearScanningState) {
            val success = callbacks.stateLock.withLock { Result.Success(Unit) }
            callbacks.removePrecompiledCallback(success)
        }

        // pendingCount is raised before the download starts, so the completion check at the end
        // cannot fire while the download runs. onScanningScriptResult later records the template,
        // optionally the filled slices, and then calls decrementAndNotify.
        if (shouldDownloadScanningScript) {
            callbacks.stateLock.withLock {
                callbacks.pendingCount++
            }
            // Captured now because the download callback runs later on the main thread.
            val applyAfterDownload = shouldApplyScanningScript
            loadScanningScript(newConfig) {
                onScanningScriptResult(callbacks, this, applyAfterDownload, config, adapterState, it)
            }
        } else if (shouldApplyScanningScript) {
            // Refilling without a download relies on the template kept from an earlier download.
            // If none was kept, the step fails with ScanningScriptTemplateMissingUponCompilation.
            if (oldTemplate == null) {
                callbacks.reportPrecompileResult(
                    Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation)
                )
            } else {
                callbacks.reportPrecompileResult(fillScanningScript(oldTemplate, config, adapterState))
            }
        }

        // The cancel step comes before the new schedule, so the old future is cleared before the
        // one created below is stored.
        if (shouldCancelScheduledTask) {
            val success = callbacks.stateLock.withLock { Result.Success(Unit) }
            callbacks.stopUpdateTimerCallback(success)
        }

        if (scheduledTaskInterval != null) {
            // toLong truncates, so an interval of 90.7 runs every 90 seconds, with the first run
            // 90 seconds from now. scheduleWithFixedDelay rejects a zero delay, so an interval
            // under one second throws here.
            val seconds = scheduledTaskInterval.toLong()
            val future = scheduler.scheduleWithFixedDelay(
                { reloadConfig() },
                seconds,
                seconds,
                TimeUnit.SECONDS
            )
            val success = Result.Success(future)
            val lockedSuccess = callbacks.stateLock.withLock { Result.Success(success.value) }
            callbacks.startUpdateTimerCallback(lockedSuccess)
        }

        // Only the last outstanding step delivers the overall completion, and only once
        val (shouldComplete, completionResult) = callbacks.stateLock.withLock {
            // With a download pending, pendingCount is 1 and nothing completes here. completed is
            // set in the same critical section, so only one caller that sees the count at zero
            // runs doneCallback.
            val shouldComplete = callbacks.pendingCount == 0 && !callbacks.completed
            callbacks.completed = callbacks.completed || shouldComplete
            // Every error collected by the step callbacks is passed on as one list, which
            // mapUpdateResult wraps into a single Update error.
            val result = if (callbacks.errors.size > 0) {
                Result.Failure(callbacks.errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldComplete, result)
        }
        if (shouldComplete) {
            callbacks.doneCallback(completionResult)
        }
    }

    /**
     * Makes sure the web view is bound to a slot. A forced rematch drops the current binding
     * first; otherwise an existing live binding ends the check. With slot matching disabled
     * nothing is posted, so function is never called.
     */
    internal fun checkSlotMatching(view: WebView, forceRematch: Boolean, function: ((String?) -> Unit)?) {
        val config = lock.withLock { configHolder.baseConfig }
        val slotMatcher = slotMatcher
        val result: Result<Boolean, Error> = when (config.slotMatchingMode.ordinal) {
            0 -> Result.Failure(Error.SlotMatchingDisabled)
            1 -> slotMatcher.lock.withLock {
                if (forceRematch) {
                    // Dropping the binding guarantees the result below is false, so a fresh search
                    // is always posted.
                    unregisterWebView(view)
                    Result.Success(false)
                } else {
                    val matches = slotMatcher.slotViewByWebView
                    val matched = matches.lock.withLock {
                        // Cleared weak entries are pruned on every lookup, and a binding whose
                        // slot view was collected reads as unmatched.
                        val entry = matches.map[WeakViewKey(view)]
                        val value = entry?.viewRef?.get()
                        matches.removeClearedEntries()
                        value
                    }
                    Result.Success(matched != null)
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
        if (result is Result.Success) {
            if (!result.value) {
                // findPlacementForView walks the view tree, so it is posted to the main thread;
                // function may be called later with the id or with null.
                MainThreadPoster.post(Runnable { findPlacementForView(view, function) })
            }
        }
    }

    /**
     * Resolves a slot target to a web view under slotMatcher.lock. The state is Failed, Rendered
     * (slot known, no web view bound), Attached or Loaded. Failed, Attached and Loaded call
     * function right away on this thread. Rendered posts a search of the slot's subtree to the
     * main thread, after which function gets Success holding a web view or null.
     */
    internal fun getWebViewForSlot(target: SlotMatching.SlotMatcher.Target, function: (Result<WebView, Error>) -> Unit) {
        val baseConfig = lock.withLock { configHolder.baseConfig }
        val state = when (baseConfig.slotMatchingMode) {
            SlotMatching.Holder.Mode.Disabled -> SlotState.Failed(Error.SlotMatchingDisabled)
            SlotMatching.Holder.Mode.Automatic -> {
                slotMatcher.lock.withLock {
                    when (target) {
                        is SlotMatching.SlotMatcher.Target.Slot -> {
                            val slotView = target.view
                            val placementId = target.placementId
                            // Only the Slot target registers a placement; the View and PlacementId
                            // targets only read existing registrations.
                            registerPlacement(slotView, placementId)
                            val webViews = slotMatcher.webViewBySlotView
                            val webView = webViews.lock.withLock {
                                val found = webViews.map[WeakViewKey(slotView)]?.viewRef?.get()
                                webViews.removeClearedEntries()
                                found
                            }
                            if (webView == null) {
                                SlotState.Rendered(slotView)
                            } else {
                                // Listeners waiting on this web view are taken now. Once the lock
                                // is released they are called on the main thread with the
                                // placement id just registered.
                                val callbacks = slotMatcher.listeners.remove(webView)
                                SlotState.Loaded(webView, callbacks, placementId)
                            }
                        }
                        is SlotMatching.SlotMatcher.Target.View -> {
                            val slotView = target.view
                            val webViews = slotMatcher.webViewBySlotView
                            val webView = webViews.lock.withLock {
                                val found = webViews.map[WeakViewKey(slotView)]?.viewRef?.get()
                                webViews.removeClearedEntries()
                                found
                            }
                            if (webView == null) {
                                SlotState.Rendered(slotView)
                            } else {
                                // Attached does not notify listeners, unlike Loaded.
                                SlotState.Attached(webView)
                            }
                        }
                        is SlotMatching.SlotMatcher.Target.PlacementId -> {
                            val placementId = target.placementId
                            val slotViews = slotMatcher.viewByPlacementId
                            val slotView = slotViews.lock.withLock {
                                val found = slotViews.map[placementId]?.viewRef?.get()
                                slotViews.removeCleared()
                                found
                            }
                            if (slotView == null) {
                                // A placement id with no live registered view fails at once.
                                SlotState.Failed(Error.SlotNotMatchesGivenPlacementId.create(placementId))
                            } else {
                                val webViews = slotMatcher.webViewBySlotView
                                val webView = webViews.lock.withLock {
                                    val found = webViews.map[WeakViewKey(slotView)]?.viewRef?.get()
                                    webViews.removeClearedEntries()
                                    found
                                }
                                if (webView == null) {
                                    SlotState.Rendered(slotView)
                                } else {
                                    SlotState.Attached(webView)
                                }
                            }
                        }
                    }
                }
            }
        }
        // A null from this block means delivery happens later on the main thread; any non-null
        // result is passed to function immediately.
        state.let {
            when (it) {
                is SlotState.Failed -> Result.Failure(it.error)
                is SlotState.Rendered -> {
                    val slotView = it.slotView
                    @Suppress("UNCHECKED_CAST")
                    MainThreadPoster.post {
                        // The cast erases the result type so that the shared onWebViewFetched can
                        // deliver a Success holding WebView or null.
                        onWebViewFetched(this, function as (Result<*, *>) -> Unit, slotView)
                    }
                    null
                }
                is SlotState.Attached -> Result.Success(it.webView)
                is SlotState.Loaded -> {
                    val webView = it.webView
                    val callbacks = it.callbacks
                    val placementId = it.providedPlacementId
                    if (callbacks != null) {
                        MainThreadPoster.post {
                            notifyListeners(callbacks, placementId)
                        }
                    }
                    // The web view is returned at once, while the listeners run later on the main
                    // thread.
                    Result.Success(webView)
                }
            }
        }?.also { result ->
            function(result)
        }
    }

    /**
     * Gets the placement id for a web view's detection event. Placed calls the handler at once on
     * this thread. Idle and Cleared register the handler as a listener that expires after three
     * seconds. Cleared also posts a non-forced slot match, which hands the id to that listener if
     * it finds one.
     */
    internal fun resolvePlacementId(view: WebView, handler: DetectionEventHandler) {
        val state = slotMatcher.lock.withLock {
            val slotViews = slotMatcher.slotViewByWebView
            val slotView = slotViews.lock.withLock {
                val found = slotViews.map[WeakViewKey(view)]?.viewRef?.get()
                slotViews.removeClearedEntries()
                found
            }
            if (slotView == null) {
                registerCallback(view, handler)
                PlacementState.Cleared
            } else {
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakViewKey(slotView)]
                    placementIds.removeClearedEntries()
                    found
                }
                if (placementId == null) {
                    registerCallback(view, handler)
                    PlacementState.Idle
                } else {
                    PlacementState.Placed(placementId)
                }
            }
        }
        when (state) {
            PlacementState.Idle -> {} // no-op
            is PlacementState.Placed -> {
                handler(state.placementId)
            }
            PlacementState.Cleared -> {
                MainThreadPoster.post {
                    scanWebViewSilently(this, view)
                }
            }
        }
    }

    /**
     * Finds the nearest ancestor of the web view, within the same window, that has a placement id.
     * If one is found, the web view is bound to it and the placement id is passed to the pending
     * listeners of the web view and to [function]; otherwise [function] gets null.
     */
    internal fun findPlacementForView(view: WebView, function: ((String?) -> Unit)?) {
        // Takes a snapshot of live slot views and their ids under the locks, so the tree walk
        // below runs without holding them.
        val viewsWithPlacementIds = slotMatcher.lock.withLock {
            val placementIds = slotMatcher.placementIdByView
            val views = LinkedHashMap<View, String>()
            placementIds.lock.withLock {
                for (entry in placementIds.map.entries) {
                    val slotView = entry.key.viewRef.get()
                    if (slotView != null) {
                        views[slotView] = entry.value
                    }
                }
            }
            views
        }
        val foundSlot = if (viewsWithPlacementIds.isNotEmpty()) {
            // Only slots in the web view's window are candidates. The walk starts at the web view
            // itself, climbs through parents that are Views, and stops at the first candidate. For
            // example, a WebView inside a FrameLayout inside a registered slot finds the slot at
            // the third node. A parent that is not a View ends the walk with null.
            val windowId = view.windowId
            val viewsForCurrentWindow = viewsWithPlacementIds.filter { it.key.windowId == windowId }
            if (viewsForCurrentWindow.isNotEmpty()) {
                var currentNode: View? = view
                loop@ while (currentNode != null) {
                    // Map lookup uses the view as key, and View does not override equals, so this
                    // is an identity test.
                    if (viewsForCurrentWindow[currentNode] != null) break@loop
                    currentNode = currentNode.parent as? View
                }
                currentNode
            } else null
        } else null
        val listenersAndPlacementId = slotMatcher.lock.withLock {
            // The id is read again under the lock because the snapshot may be stale. If the slot
            // has lost its id, the binding stays but no id is delivered.
            foundSlot?.let { slot ->
                bindWebViewToView(view, slot)
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakViewKey(slot)]
                    placementIds.removeClearedEntries()
                    found
                }
                placementId?.let {
                    // Taking the list removes it, so each waiting listener runs once, and its
                    // later expiry in unsubscribeListener finds nothing.
                    val listeners: List<(String) -> Unit>? = slotMatcher.listeners.remove(view)
                    if (listeners == null) placementId to null
                    else placementId to listeners
                }
            }
        }
        if (listenersAndPlacementId == null) {
            if (function != null) {
                MainThreadPoster.post { function(null) }
            }
        } else {
            val placementId = listenersAndPlacementId.first
            val listeners = listenersAndPlacementId.second
            // Listeners run before function, both on the main thread and outside the locks.
            MainThreadPoster.post {
                listeners?.forEach { listener -> listener(placementId) }
                function?.invoke(placementId)
            }
        }
    }

    /**
     * Breadth-first search of the subtree rooted at view that stops once two web views are seen.
     * Only a single web view counts: with none or more than one the result is null and nothing is
     * bound. For example, a slot holding two web views returns null. On a match the web view is
     * bound to view, and its waiting listeners receive view's placement id if view has one.
     */
    internal fun findFirstWebView(view: View): WebView? {
        val webViews = arrayListOf<WebView>()
        val queue = mutableListOf(view)
        // view itself is checked first, so a WebView passed in is found directly.
        while (queue.isNotEmpty() && webViews.size < 2) {
            when (val check = queue.removeFirst()) {
                is WebView -> webViews += check
                is ViewGroup -> queue += check.children
                else -> { /* no-op */}
            }
        }
        // takeIf keeps the first web view only when exactly one was collected.
        val webView = webViews.firstOrNull()?.takeIf { webViews.size == 1 }
        val listenersAndPlacementId = slotMatcher.lock.withLock {
            webView?.let {
                bindWebViewToView(it, view)
                val placementIds = slotMatcher.placementIdByView
                val placementId = placementIds.lock.withLock {
                    val found = placementIds.map[WeakViewKey(view)]
                    placementIds.removeClearedEntries()
                    found
                }
                if (placementId == null) null
                else {
                    val listeners: List<(String) -> Unit>? = slotMatcher.listeners.remove(webView)
                    // Without a placement id, or without waiting listeners, nothing is posted; the
                    // binding is kept either way.
                    if (listeners == null) null
                    else listeners to placementId
                }
            }
        }
        if (listenersAndPlacementId != null) {
            val listeners = listenersAndPlacementId.first
            val placementId = listenersAndPlacementId.second
            MainThreadPoster.post {
                listeners.forEach { listener -> listener(placementId) }
            }
        }
        return webView
    }

    /**
     * Records the view-to-id and id-to-view mappings, both weak on the view. A later registration
     * for the same view or the same id overwrites its entry. Callers shown here hold
     * slotMatcher.lock, so both maps change within one critical section.
     */
    internal fun registerPlacement(view: View, placementId: String) {
        val placementIds = slotMatcher.placementIdByView
        placementIds.lock.withLock {
            placementIds.map[WeakViewKey(view)] = placementId
            placementIds.removeClearedEntries()
        }
        val slotViews = slotMatcher.viewByPlacementId
        slotViews.lock.withLock {
            slotViews.map[placementId] = WeakViewRef(view)
            slotViews.removeCleared()
        }
    }

    /**
     * Records the binding in both directions, weakly on both views, so it can be looked up from
     * the slot and from the web view.
     */
    internal fun bindWebViewToView(view: WebView, slotView: View) {
        val webViews = slotMatcher.webViewBySlotView
        webViews.lock.withLock {
            webViews.map[WeakViewKey(slotView)] = WeakViewRef(view)
            webViews.removeClearedEntries()
        }

        val slotViews = slotMatcher.slotViewByWebView
        slotViews.lock.withLock {
            slotViews.map[WeakViewKey(view)] = WeakViewRef(slotView)
            slotViews.removeClearedEntries()
        }
    }

    /**
     * Removes the binding in both directions. The reverse entry is found through the forward one,
     * so it is removed only while the slot view is still alive.
     */
    internal fun unregisterWebView(view: WebView) {
        val slotViews = slotMatcher.slotViewByWebView
        val slotView = slotViews.lock.withLock {
            val removed = slotViews.map.remove(WeakViewKey(view))?.viewRef?.get()
            slotViews.removeClearedEntries()
            removed
        }
        if (slotView != null) {
            val webViews = slotMatcher.webViewBySlotView
            webViews.lock.withLock {
                webViews.map.remove(WeakViewKey(slotView))?.viewRef?.get()
                webViews.removeClearedEntries()
            }
        }
    }

    // MARK: - Slot States
    internal sealed class SlotState {
        /**
         * Web view already bound to the slot; callbacks are the listeners taken from the matcher,
         * or null when none were waiting.
         */
        class Loaded(
            val webView: WebView,
            val callbacks: List<(String) -> Unit>?,
            val providedPlacementId: String
        ) : SlotState()

        class Attached(val webView: WebView) : SlotState()
        class Failed(val error: Error) : SlotState()
        class Rendered(val slotView: View) : SlotState()
    }

    companion object {
        /**
         * The initialized instance used by the static API. markInternal and submitNativeAdInternal
         * read it under staticLock and fail with LorvemexNotInitialized while it is null.
         */
        internal var instance: Lorvemex? = null

        /**
         * Instance whose initial config fetch is still running. While it is set, initialize
         * refuses with LorvemexRepeatedInitialization, and it is cleared when that fetch's final
         * result is delivered.
         */
        internal var pendingInstance: Lorvemex? = null

        /**
         * Random 32-bit id for this process: the low 32 bits of a random long, read as unsigned.
         * Payloads posted by pages must carry it, and it is put into the werrors built here.
         */
        internal val instanceId: UInt = (Random().nextLong() and 0xFFFFFFFFL).toUInt()

        /**
         * Each of these is drawn once per process and stays fixed for its lifetime.
         */
        internal val inAppEnableRandom = Random().nextDouble()

        internal val inAppInitSamplingRandom = Random().nextDouble()

        internal val integrationRandom = Random().nextDouble()

        internal val inAppDetectionObservingRandom = Random().nextDouble()

        /**
         * Resolves the CDN config's additional configs in handleConfigDownload unless an override
         * is given, goes into AdEnvironment and InAppUpdate reports, and is logged at
         * initialization.
         */
        internal val configRandom = Random().nextDouble()

        /**
         * Guards instance and pendingInstance.
         */
        internal val staticLock = ReentrantLock()

        /**
         * Posts download and upload results back to the main thread.
         */
        private val mainThreadHandler = Handler(Looper.getMainLooper())

        /**
         * Taken only to read executor in download.
         */
        private val sharedLock = ReentrantLock()

        /**
         * A single thread for downloads, so config and script downloads run one at a time in
         * submission order.
         */
        private val executor = Executors.newSingleThreadExecutor()

        /**
         * Two threads for error report uploads, kept apart from the download thread.
         */
        private val fixedThreadPool = Executors.newFixedThreadPool(2)

        /**
         * Runs the periodic reloadConfig tasks scheduled in applyConfig.
         */
        private val scheduler = Executors.newScheduledThreadPool(0)

        /**
         * Serializes whole internal initialize calls, spanning the checks of instance and
         * pendingInstance and the publishing of a new pending instance.
         */
        private val dataLock = ReentrantLock()

        /**
         * Wraps any throwable as Error.Unexpected and logs it; a failure of the logging itself is
         * swallowed.
         */
        internal fun unexpectedError(throwable: Throwable): Error.Unexpected {
            val unexpected = Error.Unexpected.create(throwable)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (e: Throwable) {
            }
            return unexpected
        }

        /** Runs block; what it throws becomes a logged Unexpected failure. */
        internal fun <T> diagnose(block: () -> Result<T, Error>): Result<T, Error> =
            try { block() } catch (e: Throwable) { Result.Failure(unexpectedError(e)) }

        /** Runs block; what it throws is logged and gives null. */
        internal fun <T> lorvemexSafeCall(block: () -> T): T? =
            try { block() } catch (e: Throwable) { unexpectedError(e); null }

        // Sends the ad environment as an "InAppSample" werror.
        internal fun submitAdEnvironmentSample(adEnvironment: AdEnvironment, config: AdConfig) {
            // Optional parts are left out rather than sent as null: baseURL when there is none,
            // and additionalConfigsSelected when nothing was selected. The format and API versions
            // go out as the fixed string "38".
            val attributes = buildMap<String, JsonValue> {
                adEnvironment.baseUrl?.let { put("baseURL", JsonValue.JsonString(it)) }
                put("isNative", JsonValue.JsonBoolean(adEnvironment.isNative))
                put("versionConfigCDNFormat", JsonValue.JsonString("38"))
                put("versionScanningScriptAPI", JsonValue.JsonString("38"))
                put("additionalConfigRandom", JsonValue.JsonNumber(adEnvironment.additionalConfigRandom))
                adEnvironment.selectedAdditionalConfigs?.let { tags ->
                    put("additionalConfigsSelected", JsonValue.JsonArray(tags.map<String, JsonValue> { JsonValue.JsonString(it) }.toTypedArray()))
                }
                put("environment", Environment.encodeEnvironment(adEnvironment.environment))
            }
            val sample = Result.Success<Report>(Report("InAppSample", JsonValue.JsonObject(attributes))).value
            val werror = Werror.fromReport(sample, config.appInfo, instanceId)
            // Sent through the companion reportError, which uploads it to config.errorReportUrl on
            // the upload pool.
            reportError(werror, config)
        }

        /**
         * This and the next setters are used by applyConfig's callbacks. Each writes its field
         * under lock on success and ignores a failure, which leaves the previous value in place.
         */
        private fun Lorvemex.onScanningScriptDownloaded(message: Result<TextHolder, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> scanningScript = message.value
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScanningScriptRemoved(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> scanningScript = null
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScriptSlicesRemoved(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> scriptSlices = null
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScriptSlicesCompiled(message: Result<ScriptSlices, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> scriptSlices = message.value
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScheduledTaskCancelled(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> {
                        // cancel(false) lets a reload that is already running finish.
                        scheduledTask?.cancel(false)
                        scheduledTask = null
                    }
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScheduledTaskStored(message: Result<ScheduledFuture<*>, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> scheduledTask = message.value
                    is Result.Failure -> {}
                }
            }
        }

        /**
         * Body of the periodic task: it fetches the config again starting from the current base
         * config, and ConfigResultHandler receives the result together with the config pair in
         * force when the fetch began. Failures are caught and reported, so nothing escapes to the
         * scheduler, which would suppress later runs of a task that threw.
         */
        private fun Lorvemex.reloadConfig() {
            val unexpected: Error.Unexpected? = try {
                val wrapper = lock.withLock { configHolder }
                fetchConfig(wrapper.baseConfig, ConfigResultHandler(this, wrapper))
                null
            } catch (e: Throwable) {
                unexpectedError(e)
            }
            if (unexpected != null) {
                reportUnexpected(unexpected)
            }
        }

        internal val randomFraction4: Double = Random().nextDouble()

        @JvmStatic
        fun onHandleReleased(lorvemex: Lorvemex, message: Result<*, *>): Unit {
            lorvemex.lock.withLock {
                when (message) {
                    is Result.Success -> lorvemex.installedHooks = null
                    is Result.Failure -> {}
                }
            }
        }

        @JvmStatic
        fun onHandleReceived(lorvemex: Lorvemex, message: Result<*, *>): Unit {
            lorvemex.lock.withLock {
                when (message) {
                    is Result.Success -> lorvemex.installedHooks = message.value as InstalledHooks
                    is Result.Failure -> {}
                }
            }
        }

        @JvmStatic
        fun untrackWebView(lorvemex: Lorvemex, webView: WebView) {
            var unexpected: Error.Unexpected? = null
            try {
                lorvemex.lock.withLock { lorvemex.webViews.remove(webView) }
            } catch (e: Throwable) {
                unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                    val localizedMessage = unexpected.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(unexpected, config, instanceId)
                    if (werror != null) {
                        reportWerror(werror, config)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        @JvmStatic
        fun randomForConfig(): Double = configRandom

        @JvmStatic
        internal fun getHandler(lorvemex: Lorvemex): Handler = lorvemex.mainHandler

        @JvmStatic
        internal fun onWebViewFetched(
            lorvemex: Lorvemex, callback: (Result<*, *>) -> Unit, webViewGeneric: View
        ) {
            val result: Result<*, *> = try {
                Result.Success(lorvemex.findFirstWebView(webViewGeneric))
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            callback(result)
        }

        @JvmStatic
        internal fun startScan(
            lorvemex: Lorvemex, webView: WebView, callback: ((String?) -> Unit)?
        ) {
            var unexpected: Error.Unexpected? = null
            try {
                lorvemex.checkSlotMatching(webView, false, callback)
            } catch (e: Throwable) {
                unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                    val localizedMessage = unexpected.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(unexpected, config, instanceId)
                    if (werror != null) {
                        reportWerror(werror, config)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        @JvmStatic
        internal fun scanWebViewSilently(lorvemex: Lorvemex, webView: WebView) {
            var unexpected: Error.Unexpected? = null
            try {
                lorvemex.checkSlotMatching(webView, false, null)
            } catch (e: Throwable) {
                unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                    val localizedMessage = unexpected.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(unexpected, config, instanceId)
                    if (werror != null) {
                        reportWerror(werror, config)
                    }
                } catch (ignored: Throwable) {
                }
            }
        }

        val firstRandomDraw: Double = Random().nextDouble()

        val secondRandomDraw: Double = Random().nextDouble()

        val thirdRandomDraw: Double = Random().nextDouble()

        val fourthRandomDraw: Double = Random().nextDouble()

        val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Second half of reportAd: given compiled slices and a web view, it marks the web view as
         * reporting and posts the scan to the main thread. completion is called here only for
         * failures; once a scan starts, it is reached through reportCompletion, the
         * WebViewRemovalHandler that wraps it.
         */
        @JvmStatic
        internal fun onReportAdResult(
            lorvemex: Lorvemex,
            completion: (Result<Unit, Error>) -> Unit,
            lock: ReentrantLock,
            report: AdReporter.Report,
            webViewFetchResult: Result<Pair<ScriptSlices, WebView?>, Error>
        ) {
            val failure: Result<Unit, Error>? = try {
                when (webViewFetchResult) {
                    is Result.Success -> {
                        val (slices, webView) = webViewFetchResult.value
                        if (webView == null) {
                            // A lookup that succeeded without finding a web view ends here.
                            Result.Failure(Error.ReportAdNoCorrespondingWebViewFound)
                        } else {
                            // add checks and marks in one step under the lock, so two concurrent
                            // reports for one web view cannot both start.
                            val added = lock.withLock { lorvemex.reportingWebViews.add(webView) }
                            if (added) {
                                val reportCompletion = WebViewRemovalHandler(lorvemex, completion, lock, webView)
                                val startFailure: Result<Boolean, Error>? = try {
                                    Environment.current
                                    val reportMessage = AdReporting.AdReportInternal.fromClientReport(report, "6.1.4", "38")
                                    MainThreadPoster.post(
                                        WebViewScanRunnable(lorvemex, reportCompletion, reportMessage, webView, slices)
                                    )
                                    null
                                } catch (e: Throwable) {
                                    val unexpected = Error.Unexpected.create(e)
                                    try {
                                        Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                    } catch (ignored: Throwable) {
                                    }
                                    Result.Failure(unexpected)
                                }
                                // A failure while building or posting the scan goes through
                                // reportCompletion, the same way a scan result would.
                                if (startFailure != null) {
                                    reportCompletion(startFailure)
                                }
                                null
                            } else {
                                Result.Failure(Error.ReportAdAlreadyReporting)
                            }
                        }
                    }
                    is Result.Failure -> Result.Failure(webViewFetchResult.error)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            if (failure != null) {
                completion(failure)
            }
        }

        /**
         * Scans a native ad by rendering its data in a new scanning web view with the script
         * injected. The completion is stored in pendingCallbacks before loading, so it waits for
         * submitOneOffScanResult or onRenderProcessGone. Every failure before that reaches it at
         * once: a missing context as is, the rest wrapped in SubmitNativeAdData.
         */
        @JvmStatic
        internal fun submitNativeAd(lorvemex: Lorvemex, ad: NativeAd, completion: (Result<Boolean, Error>) -> Unit) {
            val adConfig = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
            val context: Context? = AppContextHolder.appContext
            val error: Error? = if (context == null) {
                Error.SubmitNativeAdDataApplicationContextNotAvailable
            } else {
                val baseURL = when (ad) {
                    is NativeAd.GMA -> "https://nn.adscan.example"
                    is NativeAd.GMACustom -> "https://cn.adscan.example"
                }
                // shouldConvertWebView true selects the native sampling and memory settings in
                // prepareScan and skips the URL targeting lists.
                when (val init = lorvemex.prepareScan(baseURL, true, adConfig)) {
                    is Result.Success -> {
                        init.value.adEnvironment?.let { submitAdEnvironmentSample(it, adConfig) }
                        when (val injectorResult = init.value.htmlInjectionResult) {
                            is Result.Success -> {
                                val scriptInjector = injectorResult.value
                                when (val it = NativeAd.extractAdData(ad)) {
                                    is Result.Success -> {
                                        when (val json = AdDataRecord.AdDataEncoder.encode(it.value)) {
                                            is Result.Success -> {
                                                val rawHtml = json.value
                                                // Constructing and loading a WebView here requires
                                                // the caller to be on the main thread.
                                                val webView = LorvemexNativeScanningWebView(context)
                                                webView.webViewClient = lorvemex.webViewClient
                                                webView.tag = 9998
                                                val html = lorvemex.attachWebView(webView, scriptInjector, rawHtml).value
                                                lorvemex.lock.withLock {
                                                    lorvemex.pendingCallbacks[webView] = completion
                                                }
                                                // The page then posts its result through the
                                                // interface that attachWebView registered.
                                                webView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null)
                                                null
                                            }
                                            is Result.Failure -> Error.SubmitNativeAdData.create(json.error)
                                        }
                                    }
                                    is Result.Failure -> Error.SubmitNativeAdData.create(it.error)
                                }
                            }
                            is Result.Failure -> Error.SubmitNativeAdData.create(injectorResult.error)
                        }
                    }
                    is Result.Failure -> Error.SubmitNativeAdData.create(init.error)
                }
            }
            if (error != null) {
                completion(Result.Failure(error))
            }
        }

        @JvmStatic
        internal fun onConfigFetched(
            lorvemex: Lorvemex,
            completion: (Result<AdConfig.ConfigPair, Error>) -> Unit,
            getConfigCDNResult: Result<ConfigResolver.Selection, Error>
        ) {
            val result: Result<AdConfig.ConfigPair, Error> = try {
                when (getConfigCDNResult) {
                    is Result.Success -> Result.Success(
                        AdConfig.create(
                            lorvemex.settings,
                            getConfigCDNResult.value,
                            instanceId.toInt(),
                            inAppEnableRandom,
                            inAppInitSamplingRandom,
                            integrationRandom,
                            inAppDetectionObservingRandom
                        ).createConfigPair(lorvemex.scanningScriptSource.source)
                    )
                    is Result.Failure -> Result.Failure(getConfigCDNResult.error)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            try {
                when (result) {
                    is Result.Failure -> lorvemex.reportError(result.error)
                    is Result.Success -> Unit
                }
            } catch (ignored: Throwable) {
            }
            completion(result)
        }

        @JvmStatic
        internal fun mapUpdateResult(
            completion: (Result<Unit, Error>) -> Unit,
            result: Result<Unit, List<Error>>
        ) {
            val mapped: Result<Unit, Error> = when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> Result.Failure(Error.Update.create(result.error))
            }
            completion(mapped)
        }

        @JvmStatic
        internal fun onScanningScriptResult(
            callbacks: UpdateCallbacks,
            lorvemex: Lorvemex,
            reloadScanningScript: Boolean,
            config: AdConfig.ConfigPair,
            adapterState: ScanningScriptSource,
            getScanningScriptResult: Result<TextHolder, Error>
        ) {
            callbacks.reportDownloadTemplateResult(getScanningScriptResult)
            val scriptResult = if (reloadScanningScript) {
                try {
                    when (getScanningScriptResult) {
                        is Result.Success -> fillScanningScript(
                            getScanningScriptResult.value,
                            config,
                            adapterState
                        )
                        is Result.Failure -> Result.Failure(getScanningScriptResult.error)
                    }
                } catch (e: Throwable) {
                    val error = Error.Unexpected.create(e)
                    try {
                        Log.e("LorvemexSDK", "Unexpected error $error")
                    } catch (logError: Throwable) {
                    }
                    Result.Failure(error)
                }
            } else {
                null
            }
            if (scriptResult != null) callbacks.reportPrecompileResult(scriptResult)
            callbacks.decrementAndNotify()
        }

        private val samplingRandom = Random().nextDouble()

        private val samplingRandomSecondary = Random().nextDouble()

        /**
         * Calls the listeners in list order on the calling thread; the callers shown post this to
         * the main thread.
         */
        fun notifyListeners(list: List<(String) -> Unit>, placementId: String) {
            list.forEach { listener -> listener(placementId) }
        }

        /**
         * Expiry for registerCallback, run on the main thread three seconds later; lock is
         * slotMatcher.lock. If the listener is still waiting, it is removed (with its list, once
         * empty) and one more non-forced match runs, which passes it only a non-null placement id.
         * A listener already taken by a match is no longer listed, so nothing happens.
         */
        internal fun unsubscribeListener(lorvemex: Lorvemex, lock: ReentrantLock, view: WebView, function: (String) -> Unit, matcher: SlotMatching.SlotMatcher) {
            val error = try {
                val removed = lock.withLock {
                    val listeners = matcher.listeners
                    val callbacks = listeners[view]
                    if (callbacks == null) {
                        false
                    } else {
                        val removed = callbacks.remove(function)
                        if (removed && callbacks.isEmpty()) {
                            listeners.remove(view)
                        }
                        removed
                    }
                }
                if (removed) {
                    lorvemex.checkSlotMatching(view, false) { if (it != null) function(it) }
                }
                null
            } catch (throwable: Throwable) {
                Error.Unexpected.create(throwable).also {
                    runCatching {
                        Log.e("LorvemexSDK", "Unexpected error $it")
                    }
                }
            }

            if (error != null) {
                runCatching {
                    val baseConfig = lorvemex.lock.withLock {
                        lorvemex.configHolder.baseConfig
                    }
                    Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                    Werror.fromError(error, baseConfig, instanceId)?.let { werror ->
                        reportWerror(werror, baseConfig)
                    }
                }
            }
        }

        /**
         * Single delivery point for detection events. A failure is logged and reported, then
         * replaced by DetectionObserving.Event.empty, so the app's callback still runs on the main
         * thread with the web view.
         */
        internal fun onDetectionEvent(lorvemex: Lorvemex, view: WebView, callback: Callback<Pair<WebView, DetectionObserving.Event>>, detectionEventResult: Result<DetectionObserving.Event, Error>) {
            runCatching {
                when (detectionEventResult) {
                    is Result.Success -> {
                    }
                    is Result.Failure -> {
                        val error = detectionEventResult.error
                        val baseConfig = lorvemex.lock.withLock {
                            lorvemex.configHolder.baseConfig
                        }
                        Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                        Werror.fromError(error, baseConfig, instanceId)?.let { werror ->
                            reportWerror(werror, baseConfig)
                        }
                    }
                }
            }
            val event = when (detectionEventResult) {
                is Result.Success -> detectionEventResult.value
                is Result.Failure -> DetectionObserving.Event.empty
            }
            @Suppress("UNCHECKED_CAST")
            MainThreadPoster.runOnMain(CallbackRunnable(callback as Callback<Any?>, Pair(view, event)))
        }

        /**
         * Reports a failed slot lookup; a successful one is ignored.
         */
        internal fun logMatchDownError(lorvemex: Lorvemex, matchDownResult: Result<*, Error>) {
            runCatching {
                when (matchDownResult) {
                    is Result.Success -> {
                    }
                    is Result.Failure -> {
                        val error = matchDownResult.error
                        val baseConfig = lorvemex.lock.withLock {
                            lorvemex.configHolder.baseConfig
                        }
                        Log.e("LorvemexSDK", "Error: <${error.localizedMessage ?: "No description"}>")
                        Werror.fromError(error, baseConfig, instanceId)?.let { werror ->
                            reportWerror(werror, baseConfig)
                        }
                    }
                }
            }
        }

        /**
         * Queues the download on the single executor thread; resultHandler runs later on the main
         * thread.
         */
        internal fun download(url: URL, resultHandler: (Result<ByteArray, Error>) -> Unit) {
            val executor = sharedLock.withLock { executor }
            executor.execute { download(resultHandler, url) }
        }

        /**
         * Downloads the template from the URL the config builds. handleScanningScriptDownload
         * decodes it as UTF-8 and reports failures before calling callback.
         */
        internal fun loadScanningScript(
            appConfig: AdConfig,
            callback: (Result<TextHolder, Error>) -> Unit,
        ) {
            val url = appConfig.buildScanningScriptUrl()
            @Suppress("UNCHECKED_CAST")
            download(url) { result -> handleScanningScriptDownload(appConfig, callback as (Result<*, *>) -> Unit, url, result) }
        }

        @JvmStatic
        fun initialize(settings: Settings, completion: Completion<Result<Lorvemex, Error>>?) {
            val handler = ResultCallback<Lorvemex>(completion)
            try {
                initialize(settings, handler)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (_: Throwable) {
                }
                handler(Result.Failure(unexpected), null)
            }
        }

        /**
         * Static form of mark0 that acts on the stored instance. A failure is sent as a werror
         * only when an instance existed to supply a config, and the result is returned either way.
         */
        @JvmStatic
        @Deprecated(message = "Please use instance method")

        fun mark(valueToMark: SlotMatching.Marked, withPlacementId: String): Result<Unit, Error> {
            val pair: Pair<Result<Unit, Error>, AdConfig?> = try {
                markInternal(valueToMark, withPlacementId)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (_: Throwable) {
                }
                Pair(Result.Failure(unexpected), null)
            }
            val result = pair.first
            try {
                when (result) {
                    is Result.Success -> {}
                    is Result.Failure -> {
                        val config = pair.second
                        if (config != null) {
                            val error = result.error
                            val localizedMessage = error.localizedMessage
                            Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                            val werror = Werror.fromError(error, config, instanceId)
                            if (werror != null) {
                                reportWerror(werror, config)
                            }
                        }
                    }
                }
            } catch (_: Throwable) {
            }
            return result
        }

        /**
         * Static form of submitNativeAd0; with no stored instance it fails with
         * LorvemexNotInitialized.
         */
        @JvmStatic
        @Deprecated(message = "Please use instance method")

        fun submitNativeAd(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
            val handler = ResultCallback<Boolean>(completion)
            try {
                submitNativeAdInternal(nativeAd, handler)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (_: Throwable) {
                }
                handler(Result.Failure(unexpected), null)
            }
        }

        private fun requestAppConfig(
            appConfig: AdConfig,
            callback: (Result<ConfigResolver.Selection, Error>) -> Unit,
        ) {
            // Example: a property id of abc gives <configServer>/abc/sdk/38/appconfig.json. An id
            // containing a slash is percent-encoded into one segment.
            val baseUrl = appConfig.configServer
            // Builds the URL as configServer/<property id>/sdk/38/appconfig.json. Each appended
            // segment is encoded by Uri.Builder.
            val urlString = Uri.parse(baseUrl.toString()).buildUpon().run {
                appendPath(appConfig.appInfo.value)
                appendPath("sdk")
                appendPath("38")
                appendPath("appconfig.json")
            }.build().toString()
            val parsed: Result<URL, MalformedURLException> = try {
                Result.Success(URL(urlString))
            } catch (e: MalformedURLException) {
                Result.Failure(e)
            }
            // Falls back to the base URL when the built one is malformed
            val url = when (parsed) {
                is Result.Success -> parsed.value
                is Result.Failure -> baseUrl
            }
            @Suppress("UNCHECKED_CAST")
            download(url) { result -> handleConfigDownload(appConfig, callback as (Result<*, *>) -> Unit, null, url, result) }
        }

        private fun submitNativeAdInternal(nativeAd: NativeAd, handler: ResultCallback<Boolean>) {
            val lorvemex = staticLock.withLock { instance }
            if (lorvemex == null) {
                handler(Result.Failure(Error.LorvemexNotInitialized), null)
            } else {
                // The config is read before submitting so that handler receives it alongside the
                // result.
                val adConfig = lorvemex.lock.withLock { lorvemex.configHolder.baseConfig }
                submitNativeAd(lorvemex, nativeAd) { result -> handler(result, adConfig) }
            }
        }

        internal fun postBytes(url: URL, bytes: ByteArray, callback: (Result<Unit, Error>) -> Unit) {
            // Uploads run on the two-thread pool, independent of the download thread.
            fixedThreadPool.execute { uploadBytes(callback, url, bytes) }
        }

        /**
         * A null ad type is never observed.
         */
        private fun isObservedForDetection(value: String?): Boolean =

            if (value == null) false else DetectionObserving.WebViewReports.adTypes.contains(value)

        private fun markInternal(slot: SlotMatching.Marked, adPlacementId: String): Pair<Result<Unit, Error>, AdConfig?> {
            // Returns a LorvemexNotInitialized failure, with no config, when initialize has not
            // yet stored an instance.
            val lorvemex = staticLock.withLock { instance }
                ?: return Pair(Result.Failure(Error.LorvemexNotInitialized), null)
            val config = lorvemex.lock.withLock {
                lorvemex.configHolder.baseConfig
            }
            // An exception from scanSlot escapes to mark, which logs it as Unexpected; with no
            // config in the pair it is not sent as a werror.
            lorvemex.scanSlot(slot, adPlacementId)
            return Pair(Result.Success(Unit), config)
        }

        private fun sendWerror(werror: Werror, config: AdConfig) {
            reportWerror(werror, config)
        }

        /**
         * Turns the downloaded template into three slices around its two insertion points. Every
         * '$lorvemex_si', quotes included, is first replaced by configForAllWebViews. The filled
         * text must not contain the source's prefix or postfix marker, failing with index 0 or 1,
         * and must contain both the in and sw placeholders; the first occurrence of each is used.
         */
        private fun fillScanningScript(
            template: TextHolder,
            configWrapper: AdConfig.ConfigPair,
            parameters: ScanningScriptSource,
        ): Result<ScriptSlices, Error> {
            val markers = parameters.source
            val configForAllScanningScripts = configWrapper.configForAllWebViews
            val script = template.text.replace("'\$lorvemex_si'", configForAllScanningScripts.value)
            val length = script.length
            val firstMarker = markers.prefix
            val result: Result<ScriptSlices, Error>
            if (script.contains(firstMarker)) {
                result = Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC.create(0, firstMarker))
            } else {
                val secondMarker = markers.postfix
                if (script.contains(secondMarker)) {
                    result = Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC.create(1, secondMarker))
                } else {
                    val inIndex = script.indexOf("'\$lorvemex_in'")
                    if (inIndex == -1) {
                        result = Result.Failure(Error.ScanningScriptTemplateFillNoIN)
                    } else {
                        val swIndex = script.indexOf("'\$lorvemex_sw'")
                        if (swIndex == -1) {
                            result = Result.Failure(Error.ScanningScriptTemplateFillNoSW)
                        } else {
                            // Both placeholders are 14 characters long; the template is split around them
                            val inEnd = inIndex + 14
                            val swEnd = swIndex + 14
                            // The flag passed to ScriptSlices.build records which placeholder
                            // comes first: true when the in-placeholder precedes the
                            // sw-placeholder, false when the order is reversed.
                            if (inIndex < swIndex) {
                                if (inEnd <= swIndex) {
                                    // Example: A'$lorvemex_in'B'$lorvemex_sw'C gives prefix A,
                                    // middle B and suffix C with flag true; placeholders that
                                    // overlap fail the inEnd <= swIndex test.
                                    val prefix = script.substring(0, inIndex)
                                    val middle = script.substring(inEnd, swIndex)
                                    val suffix = script.substring(swEnd, length)
                                    result = ScriptSlices.build(firstMarker, secondMarker, prefix, middle, suffix, true)
                                } else {
                                    result = Result.Failure(
                                        Error.ScanningScriptTemplateFillIndexes.create(inIndex, inEnd, swIndex, swEnd)
                                    )
                                }
                            } else if (inIndex > swIndex) {
                                if (swEnd <= inIndex) {
                                    val prefix = script.substring(0, swIndex)
                                    val middle = script.substring(swEnd, inIndex)
                                    val suffix = script.substring(inEnd, length)
                                    result = ScriptSlices.build(firstMarker, secondMarker, prefix, middle, suffix, false)
                                } else {
                                    result = Result.Failure(
                                        Error.ScanningScriptTemplateFillIndexes.create(inIndex, inEnd, swIndex, swEnd)
                                    )
                                }
                            } else {
                                result = Result.Failure(
                                    Error.ScanningScriptTemplateFillIndexes.create(inIndex, inEnd, swIndex, swEnd)
                                )
                            }
                        }
                    }
                }
            }
            return result
        }

        /**
         * Reads the ad type from a web view by reflection. Classes whose name starts with neither
         * com.google.android.gms prefix return Success(null). Otherwise every String-typed field
         * declared directly on the runtime class is read, and exactly one must hold a non-empty
         * value, which becomes the ad type.
         */
        internal fun detectAdType(adapterView: WebView): Result<String?, Error> {
            val adapterClass = adapterView.javaClass
            val adAdapterClassInfo = Runtime.ClassInfo(adapterClass.canonicalName ?: "None", adapterClass)
            val runtimeInstance = Runtime.RuntimeInstance(adAdapterClassInfo, adapterView)

            // Check if this is an AdMob adapter
            if (!runtimeInstance.classInfo.name.startsWith("com.google.android.gms.ads") &&
                !runtimeInstance.classInfo.name.startsWith("com.google.android.gms.internal.ads")
            ) {
                return Result.Success(null)
            }

            val adTypeResult: Result<String, Error> = run {
                val classInfo = runtimeInstance.classInfo
                // Only fields declared on the exact runtime class are read; inherited fields are
                // not.
                val declaredFields: Array<Field> = try {
                    classInfo.platformClass.declaredFields
                } catch (e: Throwable) {
                    return@run Result.Failure(
                        Error.RuntimeClassFieldsException.create(
                            classInfo.description(),
                            e.localizedMessage ?: "None"
                        )
                    )
                }

                // Collect the fields declared with a String type
                val stringFields = ArrayList<Runtime.FieldInfo>()
                for (field in declaredFields) {
                    val fieldType = field.type
                    val typeInfo = Runtime.ClassInfo(fieldType.canonicalName ?: "None", fieldType)
                    // A field that refuses setAccessible aborts the whole lookup instead of being
                    // skipped.
                    if (!field.isAccessible) {
                        try {
                            field.isAccessible = true
                        } catch (e: Throwable) {
                            return@run Result.Failure(
                                Error.RuntimeClassFieldNameSetAccessibleException.create(
                                    classInfo.description(),
                                    classInfo.name,
                                    field.toString(),
                                    e.localizedMessage ?: "None"
                                )
                            )
                        }
                    }
                    val fieldInfo = Runtime.FieldInfo(classInfo, classInfo.name, field, typeInfo)
                    if (String::class.java.isAssignableFrom(fieldInfo.typeInfo.platformClass)) {
                        stringFields.add(fieldInfo)
                    }
                }

                // Read each field's value; unset or empty values stay ""
                val values = Array(stringFields.size) { "" }
                for ((index, fieldInfo) in stringFields.withIndex()) {
                    if (!fieldInfo.classInfo.platformClass.isAssignableFrom(runtimeInstance.classInfo.platformClass)) {
                        return@run Result.Failure(
                            Error.RuntimeFieldGetInstanceBelongsToUnexpectedClass.create(
                                runtimeInstance.description(),
                                fieldInfo.description(),
                                String::class.java.toString()
                            )
                        )
                    }
                    val fieldValue: Any? = try {
                        fieldInfo.field.get(runtimeInstance.instance)
                    } catch (e: Throwable) {
                        return@run Result.Failure(
                            Error.RuntimeFieldGetException.create(
                                runtimeInstance.description(),
                                fieldInfo.description(),
                                e.localizedMessage ?: "None"
                            )
                        )
                    }
                    // Null and empty strings both count as unset. For example, fields holding
                    // null, "" and "banner" yield banner; two non-empty values fail, and the error
                    // lists every value in field order.
                    if (fieldValue != null) {
                        val stringValue = fieldValue as? String
                            ?: return@run Result.Failure(
                                Error.RuntimeFieldGetValueHasUnexpectedType.create(
                                    runtimeInstance.description(),
                                    fieldInfo.description(),
                                    fieldValue.javaClass.toString(),
                                    fieldValue.toString(),
                                    String::class.java.toString()
                                )
                            )
                        if (stringValue.isNotEmpty()) {
                            values[index] = stringValue
                        }
                    }
                }

                // Exactly one non-empty value is expected
                val nonEmptyValues = values.filter { it.isNotEmpty() }
                when (nonEmptyValues.size) {
                    0 -> Result.Failure(Error.DetectionObservingGetAdTypeNoNonEmptyValues)
                    1 -> Result.Success(nonEmptyValues[0])
                    else -> Result.Failure(Error.DetectionObservingGetAdTypeMultipleNonEmptyValues.create(values))
                }
            }

            // Every failure is wrapped in DetectionObservingGetAdType; onDetectionReport reports
            // it and carries on with a null type.
            return when (adTypeResult) {
                is Result.Success -> Result.Success(adTypeResult.value)
                is Result.Failure -> Result.Failure(Error.DetectionObservingGetAdType.create(adTypeResult.error))
            }
        }

        /**
         * Only logs; unlike reportError, nothing is sent.
         */
        fun logError(error: Error) {
            val errorDescription = when {
                error.localizedMessage != null -> error.localizedMessage
                else -> "No description"
            }

            Log.e("LorvemexSDK", "Error: <$errorDescription>")
        }

        /**
         * Starts initialization. Under dataLock it refuses when an instance exists
         * (LorvemexAlreadyInitialized) or one is still initializing
         * (LorvemexRepeatedInitialization), each reported with that instance's config. Otherwise
         * it builds a first config from the settings, loads the script source, publishes the new
         * instance as pendingInstance and starts the config fetch. The callback later gets the
         * outcome from handleGetConfigResult.
         */
        @Throws(MalformedURLException::class)

        internal fun initialize(settings: Settings, callback: ResultCallback<Lorvemex>) {
            // Runs when the fetch completes. handleGetConfigResult applies the config, and its
            // final result clears pendingInstance, if it is still this instance, before reaching
            // callback.
            val initInstance: (Lorvemex, AdConfig.ConfigPair, Environment, Result<*, *>) -> Unit =
                { configSuccess, resultConfigPair, environment, result ->
                    @Suppress("UNCHECKED_CAST")
                    handleGetConfigResult({ r, config ->
                        // The pending instance is cleared once its initialization ends, so a later
                        // initialize after a failure is not refused as repeated.
                        staticLock.withLock { if (pendingInstance === configSuccess) pendingInstance = null }
                        callback(r as Result<Lorvemex, Error>, config)
                    }, configSuccess, resultConfigPair, environment, result)
                }
            val initLock = dataLock
            // Locks are taken in the order dataLock, staticLock, then the instance's own lock;
            // each is released before the next is taken, except dataLock, which is held
            // throughout.
            initLock.lock()
            val resultPair: Pair<Error, AdConfig>? = try {
                val staticLock = staticLock
                staticLock.lock()
                val (lorvemex, pendingLorvemex) = try {
                    Pair(instance, pendingInstance)
                } finally {
                    staticLock.unlock()
                }

                if (lorvemex != null) {
                    lorvemex.lock.lock()
                    val copiedBaseConfig = try {
                        lorvemex.stateProvider.baseConfig
                    } finally {
                        lorvemex.lock.unlock()
                    }
                    Pair(Error.LorvemexAlreadyInitialized, copiedBaseConfig)
                } else if (pendingLorvemex != null) {
                    pendingLorvemex.lock.lock()
                    val copiedBaseConfig = try {
                        pendingLorvemex.stateProvider.baseConfig
                    } finally {
                        pendingLorvemex.lock.unlock()
                    }
                    Pair(Error.LorvemexRepeatedInitialization, copiedBaseConfig)
                } else {
                    // Built with a null CDN selection, so it reflects only the settings and the
                    // per-process randoms until the fetched config arrives.
                    val adConfig = AdConfig.create(settings, null, instanceId.toInt(), inAppEnableRandom, inAppInitSamplingRandom, integrationRandom, inAppDetectionObservingRandom)
                    when (val loadResult = ScanningScriptSource.ConfigLoader.load()) {
                        is Result.Success -> {
                            val scriptSource = loadResult.value
                            val configPair = adConfig.createConfigPair(scriptSource.source)
                            val lorvemexInstance = Lorvemex(settings, configPair, scriptSource)
                            val pendingLock = staticLock
                            pendingLock.lock()
                            try {
                                // Published as pending before the fetch starts, so a concurrent
                                // initialize sees it and is refused.
                                pendingInstance = lorvemexInstance
                            } finally {
                                pendingLock.unlock()
                            }
                            val environment = Environment.current
                            val android = environment.android
                            Log.d("LorvemexSDK", "Environment: sdkVersionString <6.1.4>, android.manufacturer <${android.manufacturer}>, android.model <${android.model}>, android.versionCodename <${android.versionCodename}>, android.versionIncremental <${android.versionIncremental}>, android.versionSDKInt <${android.versionSDKInt}>, android.versionRelease <${android.versionRelease}>, android.utsSysname <${android.utsSysname}>, android.utsMachine <${android.utsMachine}>, android.utsRelease <${android.utsRelease}>, android.utsVersion <${android.utsVersion}>")
                            Log.d("LorvemexSDK", "Additional Configs Random: <${configRandom}>")
                            // The fetch completes asynchronously. handleGetConfigResult receives
                            // the result through the callback, so this branch yields null and
                            // initialize itself never reports success.
                            lorvemexInstance.fetchConfig(adConfig) { result ->
                                initInstance(lorvemexInstance, configPair, environment, result)
                            }
                            null
                        }
                        is Result.Failure -> Pair(loadResult.error, adConfig)
                    }
                }
            } finally {
                initLock.unlock()
            }

            // Failures found synchronously reach the callback only after dataLock is released.
            if (resultPair != null) {
                callback.invoke(Result.Failure(resultPair.first), resultPair.second)
            }
        }

        /**
         * Handles the result of fetching the config: checks the runtime requirements, sets up the
         * HTTP response cache if enabled and applies the config to the new instance. Failures are
         * delivered together with the base config they belong to.
         */
        internal fun handleGetConfigResult(
            function: (Result<*, *>, AdConfig) -> Unit,
            newInstance: Lorvemex,
            initialConfigWithConfigForAllWebViews: AdConfig.ConfigPair,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            val initialBaseConfig = initialConfigWithConfigForAllWebViews.baseConfig
            val deliver: (Result<*, *>) -> Unit = { deliverPairResult(function, it) }
            val failure: Pair<*, *>? = try {
                val result: Result<*, *> = when (getConfigResult) {
                    is Result.Success -> {
                        val value = getConfigResult.value as AdConfig.ConfigPair
                        val config = value.baseConfig
                        // A failed runtime check skips the cache setup and the update entirely,
                        // and is delivered as the failure, paired with the initial base config.
                        val runtimeResult = Runtime.checkRequirements()
                        if (runtimeResult is Result.Success) {
                            val setupError: Error? = try {
                                if (config.isInAppEnabled) {
                                    // An HTTP response cache already installed in the process is
                                    // reused. A missing context or cache directory is reported but
                                    // does not stop the update.
                                    if (HttpResponseCache.getInstalled() == null) {
                                        val context: Context? = AppContextHolder.appContext
                                        if (context == null) {
                                            Error.HTTPCacheApplicationContextMissing
                                        } else {
                                            val cacheDir: File? = context.cacheDir
                                            if (cacheDir == null) {
                                                Error.HTTPCacheDirectoryCannotBeFoundInApplicationContext
                                            } else {
                                                // 1.5 MiB
                                                HttpResponseCache.install(cacheDir, 1572864L)
                                                null
                                            }
                                        }
                                    } else {
                                        null
                                    }
                                } else {
                                    null
                                }
                            } catch (e: Throwable) {
                                val unexpected = Error.Unexpected.create(e)
                                try {
                                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                } catch (logError: Throwable) {
                                }
                                unexpected
                            }
                            if (setupError != null) {
                                try {
                                    val localizedMessage = setupError.localizedMessage
                                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                                    val werror = Werror.fromError(setupError, config, instanceId)
                                    if (werror != null) {
                                        reportError(werror, config)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            // reloadScanningScript true makes applyConfig treat this as initial
                            // setup. UpdateResultHandler delivers the final success or failure
                            // through deliver, so a successful path produces no failure here.
                            newInstance.update(
                                value,
                                initialConfigWithConfigForAllWebViews,
                                true,
                                false,
                                UpdateResultHandler(config, deliver, environment, newInstance)
                            )
                        }
                        runtimeResult
                    }
                    is Result.Failure -> Result.Failure(getConfigResult.error)
                }
                // Failures are paired with the initial base config, which is the shape
                // deliverPairResult expects.
                val pairResult: Result<*, *> = when (result) {
                    is Result.Success -> Result.Success(result.value)
                    is Result.Failure -> Result.Failure(
                        Pair(result.error as Error, initialConfigWithConfigForAllWebViews.baseConfig)
                    )
                }
                when (pairResult) {
                    is Result.Success -> null
                    is Result.Failure -> pairResult.error
                } as Pair<*, *>?
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                Pair(unexpected, initialBaseConfig)
            }
            if (failure != null) {
                deliver(Result.Failure(failure))
            }
        }

        /** Splits a result carrying a (value or error, base config) pair and hands both parts on. */
        internal fun deliverPairResult(function: (Result<*, *>, AdConfig) -> Unit, result: Result<*, *>) {
            // Expects both success and failure payloads to be Pairs whose second element is a
            // AdConfig; any other shape throws a ClassCastException to the caller.
            val pair: Pair<Result<*, *>, Any?> = when (result) {
                is Result.Success -> {
                    val value = result.value as Pair<*, *>
                    Pair(Result.Success(value.first), value.second)
                }
                is Result.Failure -> {
                    val error = result.error as Pair<*, *>
                    Pair(Result.Failure(error.first), error.second)
                }
            }
            function(pair.component1(), pair.component2() as AdConfig)
        }

        internal fun forwardGetConfigResult(
            function: (Lorvemex, AdConfig.ConfigPair, Environment, Result<*, *>) -> Unit,
            lorvemex: Lorvemex,
            configPair: AdConfig.ConfigPair,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            function(lorvemex, configPair, environment, getConfigResult)
        }

        internal fun deliverResult(function: (Result<*, *>, AdConfig) -> Unit, baseConfig: AdConfig, result: Result<*, *>) {
            function(result, baseConfig)
        }

        /** Parses a config downloaded from the CDN and resolves it for the current environment. */
        internal fun handleConfigDownload(
            baseConfig: AdConfig,
            function: (Result<*, *>) -> Unit,
            sampleOverride: Double?,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            // Each failing stage (download, JSON parse, resolve) is wrapped in ConfigCDNRetrieval
            // with the URL. Resolution uses sampleOverride when given, else configRandom, together
            // with the current environment.
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val value = downloadResult.value as ByteArray
                        val parseResult = Digests.parseJson(value, ConfigCDNDecoder(ConfigResolver.Companion), Digests.toJsonObject)
                        when (parseResult) {
                            is Result.Success -> {
                                val cdnConfig = parseResult.value
                                val sample = sampleOverride ?: configRandom
                                val resolveResult = cdnConfig.resolve(sample, Environment.current)
                                when (resolveResult) {
                                    is Result.Success -> Result.Success(resolveResult.value)
                                    is Result.Failure -> Result.Failure(
                                        Error.ConfigCDNRetrieval.create(url.toString(), resolveResult.error as Error)
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.ConfigCDNRetrieval.create(url.toString(), parseResult.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ConfigCDNRetrieval.create(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // A failure is logged and sent with the config that made the request, and function
            // then gets the same result.
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    val localizedMessage = error.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(error, baseConfig, instanceId)
                    if (werror != null) {
                        reportError(werror, baseConfig)
                    }
                }
            } catch (e: Throwable) {
            }
            function(result)
        }

        /** Turns a downloaded scanning script into a [TextHolder]. */
        internal fun handleScanningScriptDownload(
            baseConfig: AdConfig,
            function: (Result<*, *>) -> Unit,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            // Bytes that do not decode as UTF-8 fail with ScanningScriptDownload, the same error
            // as a failed download.
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val value = downloadResult.value as ByteArray
                        val textResult = Digests.decodeUtf8(value)
                        when (textResult) {
                            is Result.Success -> Result.Success(TextHolder(textResult.value as String))
                            is Result.Failure -> Result.Failure(
                                Error.ScanningScriptDownload.create(url.toString(), textResult.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ScanningScriptDownload.create(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                Result.Failure(unexpected)
            }
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    val localizedMessage = error.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.fromError(error, baseConfig, instanceId)
                    if (werror != null) {
                        reportError(werror, baseConfig)
                    }
                }
            } catch (e: Throwable) {
            }
            function(result)
        }

        /**
         * This constant is used to mark logs generated by the SDK.
         */
        private const val sdkTag = "LorvemexSDK"

        /**
         * Downloads the given [url] and passes the result to the [completion] callback on the main thread.
         * Unexpected errors are logged and passed to [completion] as a failure.
         *
         * @param [url] resource that will be downloaded.
         * @param [completion] callback that will be called on the main thread when the download has finished.
         */
        internal fun download(completion: (Result<ByteArray, Error>) -> Unit, url: URL) {
            // Runs on the executor thread and blocks it until the download ends; only the hand-off
            // goes to the main thread. If posting fails, completion is never called.
            val mainHandler: Handler = mainThreadHandler
            val result: Result<ByteArray, Error> = try {
                downloadInternal(url)
            } catch (throwable: Throwable) {
                val unexpected = Error.Unexpected.create(throwable)
                try {
                    Log.e(sdkTag, "Unexpected error $unexpected")
                } catch (ignore: Throwable) {
                    // ignore exceptions.
                }
                Result.Failure(unexpected)
            }
            try {
                mainHandler.post(ResultRunnable(completion, result))
            } catch (ignore: Throwable) {
                // ignore exceptions.
            }
        }

        /**
         *  Downloads the given [url] and returns the data fetched from the URL or an appropriate error if download failed.
         *
         *  @param [url] resource that will be downloaded.
         *
         *  @return A [ByteArray] with the fetched data in case of success or an [Error] in case of error.
         */
        private fun downloadInternal(url: URL): Result<ByteArray, Error> {
            // Every exit returns a Result. I/O failures at each stage map to DownloadFailed with
            // the exception message, and a null connection or stream maps to its own error.
            val urlConnection: URLConnection
            try {
                urlConnection = url.openConnection()
                    ?: return Result.Failure(Error.DownloadConnectionIsNull.create(url.toString()))
            } catch (ex: IOException) {
                return Result.Failure(Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty()))
            }
            // Maximum time to establish the connection, in milliseconds.
            urlConnection.connectTimeout = 5000
            // Caching is allowed so that an installed HttpResponseCache can answer repeated
            // requests for the config and the script.
            urlConnection.defaultUseCaches = true
            urlConnection.useCaches = true
            try {
                urlConnection.connect()
            } catch (ex: IOException) {
                return Result.Failure(Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty()))
            }
            val result: Result<ByteArray, Error> = run body@{
                // The status is checked only for HTTP connections; any code other than 200,
                // including 204 or 304, fails with DownloadHTTPResponseNotOK.
                if (urlConnection is HttpURLConnection) {
                    val responseCode: Int
                    try {
                        responseCode = urlConnection.responseCode
                    } catch (ex: IOException) {
                        return@body Result.Failure(
                            Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty())
                        )
                    }
                    if (responseCode != HttpURLConnection.HTTP_OK) {
                        return@body Result.Failure(
                            Error.DownloadHTTPResponseNotOK.create(url.toString(), responseCode)
                        )
                    }
                }
                val inputStream: InputStream
                try {
                    inputStream = urlConnection.getInputStream()
                        ?: return@body Result.Failure(Error.DownloadInputStreamIsNull.create(url.toString()))
                } catch (ex: IOException) {
                    return@body Result.Failure(
                        Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty())
                    )
                }
                val bufferedInputStream = BufferedInputStream(inputStream, 4096 /* 4 Kb */)
                val byteArrayOutputStream = ByteArrayOutputStream()
                var error: Error.DownloadFailed? = null
                var chunkLen = 0
                val byteBuffer = ByteArray(4096 /* 4 Kb */)
                // Each pass writes the previous chunk and then reads the next, so the first pass
                // writes nothing. For example, reads of 4096, 1000 and -1 write 0, 4096 and 1000
                // bytes, 5096 in all.
                while (error == null && chunkLen != -1) {
                    byteArrayOutputStream.write(byteBuffer, 0, chunkLen)
                    try {
                        chunkLen = bufferedInputStream.read(byteBuffer)
                    } catch (ex: IOException) {
                        error = Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty())
                    }
                }
                val readResult: Result<ByteArray, Error> = if (error != null) {
                    Result.Failure(error)
                } else {
                    try {
                        byteArrayOutputStream.close()
                        val byteArray = byteArrayOutputStream.toByteArray()
                        // An empty body counts as an error.
                        if (byteArray.isEmpty()) {
                            Result.Failure(Error.DownloadNoData.create(url.toString()))
                        } else {
                            Result.Success(byteArray)
                        }
                    } catch (ex: IOException) {
                        Result.Failure(Error.DownloadFailed.create(url.toString(), ex.localizedMessage.orEmpty()))
                    }
                }
                // The streams are closed even after a read error; failures to close are ignored.
                try {
                    bufferedInputStream.close()
                } catch (ignore: IOException) {
                    // ignore exceptions.
                }
                try {
                    inputStream.close()
                } catch (ignore: IOException) {
                    // ignore exceptions.
                }
                readResult
            }
            // Every outcome after a successful connect ends here, so the connection is released
            // whether or not the body was read.
            if (urlConnection is HttpURLConnection) {
                urlConnection.disconnect()
            }
            return result
        }

        // Posts the bytes to the URL as plain text and hands the outcome to the callback
        // through the handler from mainThreadHandler.
        internal fun uploadBytes(callback: (Result<Unit, Error>) -> Unit, url: URL, bytes: ByteArray) {
            // Runs on the upload pool; a connection that is not HTTP fails before any request is
            // made. The order matters: set the method, connect, write, flush and close the body,
            // then open the response stream. HTTP error statuses surface at that last step as an
            // IOException and fail the upload. Caching is off for uploads.
            val handler = mainThreadHandler
            fun error(exception: Exception): Result<Unit, Error> {
                return Result.Failure(
                    Error.UploadFailed.create(url.toString(), exception.localizedMessage ?: "")
                )
            }
            val result = runCatching {
                val connection = try {
                    url.openConnection()
                } catch (e: IOException) {
                    return@runCatching error(e)
                }
                when (val urlConnection = connection) {
                    null -> Result.Failure(
                        Error.UploadConnectionIsNull.create(url.toString())
                    )
                    !is HttpURLConnection -> Result.Failure(
                        Error.UploadConnectionUnexpectedType.create(
                            url.toString(), urlConnection.javaClass
                        )
                    )
                    else -> {
                        urlConnection.connectTimeout = 5000
                        urlConnection.defaultUseCaches = false
                        urlConnection.useCaches = false
                        urlConnection.doOutput = true
                        urlConnection.setRequestProperty("Content-Type", "text/plain; charset=utf-8")
                        val uploadResult: Result<Unit, Error> = run upload@{
                            try {
                                urlConnection.requestMethod = "POST"
                            } catch (e: ProtocolException) {
                                return@upload error(e)
                            }
                            try {
                                urlConnection.connect()
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            val outputStream: OutputStream? = try {
                                urlConnection.outputStream
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            if (outputStream == null) {
                                return@upload Result.Failure(
                                    Error.UploadOutputStreamIsNull.create(url.toString())
                                )
                            }
                            val bufferedOutputStream = BufferedOutputStream(outputStream)
                            try {
                                bufferedOutputStream.write(bytes)
                            } catch (e: IOException) {
                                return@upload error(e)
                            }
                            val streamResult: Result<Unit, Error> = run stream@{
                                try {
                                    bufferedOutputStream.flush()
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                try {
                                    bufferedOutputStream.close()
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                val inputStream: InputStream? = try {
                                    urlConnection.inputStream
                                } catch (e: IOException) {
                                    return@stream error(e)
                                }
                                if (inputStream == null) {
                                    return@stream Result.Failure(
                                        Error.UploadInputStreamIsNull.create(url.toString())
                                    )
                                }
                                // A failure to close the response stream does not fail the upload.
                                try {
                                    inputStream.close()
                                } catch (e: IOException) {
                                }
                                Result.Success(Unit)
                            }
                            try {
                                outputStream.close()
                            } catch (e: IOException) {
                            }
                            streamResult
                        }
                        // Disconnect follows every outcome once the connection has been
                        // configured.
                        urlConnection.disconnect()
                        uploadResult
                    }
                }
            }.getOrElse { throwable ->
                val error = Error.Unexpected.create(throwable)
                runCatching {
                    Log.e("LorvemexSDK", "Unexpected error $error")
                }
                Result.Failure(error)
            }
            // The callback is only ever posted, never run inline; if posting fails, it is not
            // called.
            runCatching {
                handler.post(
                    ResultRunnable(
                        callback, result
                    )
                )
            }
        }

        /**
         * Encodes the werror as JSON, then base64, and uploads it to errorReportUrl. Every
         * failure, including a failed upload, is only logged with the report text; nothing is
         * retried or reported again.
         */
        internal fun reportError(werror: Werror, config: AdConfig) {
            when (val jsonResult = Digests.encodeJson(werror, Werror.Factory::encode)) {
                is Result.Success -> {
                    val json = jsonResult.value
                    when (val base64Result = Digests.encodeBase64(json)) {
                        is Result.Success -> {
                            val base64 = base64Result.value
                            postBytes(config.errorReportUrl, base64) { uploadResult ->
                                try {
                                    when (uploadResult) {
                                        is Result.Success -> Unit
                                        is Result.Failure -> Log.e("LorvemexSDK", "Error Report failed: report <${String(json)}>, error <${uploadResult.error.localizedMessage}>")
                                    }
                                } catch (e: Throwable) {
                                    // a failure while logging is ignored
                                }
                            }
                        }
                        is Result.Failure -> {
                            Log.e("LorvemexSDK", "Error Report failed: report <${String(json)}>, error <${base64Result.error.localizedMessage}>")
                        }
                    }
                }
                is Result.Failure -> {
                    Log.e("LorvemexSDK", "Error Report failed: report <$werror>, error <${jsonResult.error.localizedMessage}>")
                }
            }
        }
    }
}
