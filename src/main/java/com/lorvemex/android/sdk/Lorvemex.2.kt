package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONException

public class Lorvemex internal constructor(
    private val settings: Settings,
    private var configHolder: ConfigState.ConfigWrapper,
    private val adapterState: UrlEnvironment,
) {
    internal val lock = ReentrantLock()
    internal val stateProvider: ConfigState.ConfigWrapper get() = configHolder
    private var currentConfig: TextHolder? = null
    private var pendingScanState: ScriptSlices? = null
    private var scheduledTask: ScheduledFuture<*>? = null
    private var appLifecycleObserver: InstalledUpdate? = null
    private val slotMatcher = SlotMatching.SlotMatcher()
    // One-off scan callbacks waiting for the result posted by their web view.
    private val pendingCallbacks = mutableMapOf<WebView, (Result<Boolean, Error>) -> Unit>()
    private val webViews = mutableSetOf<WebView>()
    private val listeners = mutableSetOf<Any>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val webViewClient = LorvemexNativeScanningWebViewClient(WeakReference(this@Lorvemex))
    internal val runtimeValue: Long?
        get() {
            // The lock is held only to read the observer; the runtime state is then read outside
            // it, so the value may be stale by the time it is used.
            val observer = lock.withLock { appLifecycleObserver } ?: return null
            // Only an active runtime yields a value; initial, stopped and failed all read as null.
            return when (val state = observer.runtime.state) {
                is Runtime.State.Initial, is Runtime.State.Stopped, is Runtime.State.Failed -> null
                is Runtime.State.Active -> state.value
            }
        }

    public sealed class PlacementFilter {
        public object AnyPlacement : PlacementFilter()

        public class ForPlacement(public val placementId: String) : PlacementFilter()

        public object NoPlacement : PlacementFilter()
    }

    public fun mark0(valueToMark: SlotMatching.Marked, withPlacementId: String) {
        // Any throwable from marking is turned into an Error.Unexpected and reported rather than
        // reaching the caller.
        val unexpected: Error.Unexpected? = try {
            markPlacement(valueToMark, withPlacementId)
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
        // Reporting must never throw back into the SDK's public entry points, so every failure
        // here is discarded.
        try {
            val status = lock.withLock { configHolder.source().resolve() }
            val localizedMessage = unexpected.localizedMessage
            Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
            // fromError may decline to build a werror, in which case only the log line is written.
            val werror = Werror.fromError(unexpected, status, instanceId)
            if (werror != null) {
                reportError(werror, status)
            }
        } catch (e: Throwable) {
        }
    }

    public fun reportAd(
        report: AdReporter.Report,
        webView: WebView,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        // The dispatcher is created before the try so that a throw from submitReport is still
        // delivered to the caller's completion as a failure.
        val dispatcher = CompletionDispatcher(this, completion)
        try {
            submitReport(report, ReportTarget.ForWebView(webView), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    public fun reportAd(
        report: AdReporter.Report,
        forMarkedItem: SlotMatching.Marked,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        val dispatcher = CompletionDispatcher(this, completion)
        try {
            submitReport(report, ReportTarget.ForMarkedItem(forMarkedItem), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    public fun reportAd(
        report: AdReporter.Report,
        forPlacementId: String,
        completion: Completion<Result<Unit, Error>>?,
    ) {
        val dispatcher = CompletionDispatcher(this, completion)
        try {
            submitReport(report, ReportTarget.ForPlacementId(forPlacementId), dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    /**
     * Failures, including unexpected throwables, reach the completion instead of propagating.
     */
    public fun submitNativeAd0(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
        val dispatcher = CompletionDispatcher(this, completion)
        try {
            processNativeAd(nativeAd, dispatcher)
        } catch (e: Throwable) {
            dispatcher.invoke(Result.Failure(unexpectedError(e)))
        }
    }

    internal fun onWebViewLoaded(webView: WebView) {
        updateWebView(webView, true, null)
    }

    // Decodes a werror posted by a web view; returns the error when the payload is rejected.
    @Throws(Error.ParserDecoding::class, JSONException::class)
    internal fun submitWerror(webView: WebView, payload: String): Error? {
        // The state is read before decoding so the report uses the configuration current when the
        // payload arrived.
        val status = lock.withLock { configHolder.state }
        val decoder = PayloadDecoder.Companion
        val result1: Result<ByteArray, Error> = when (val result = decoder.decodeBytes(payload)) {
            is Result.Success -> Result.Success(result.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, result.error))
        }
        val result2: Result<InWebViewWerror, Error> = when (result1) {
            is Result.Success -> decoder.decode(result1.value, InWebViewWerror.Companion::fromJson, decoder::parseJson)
            is Result.Failure -> Result.Failure(result1.error)
        }
        // Parse failures from decode are wrapped again with the raw payload so the returned error
        // carries what was received.
        val result3: Result<InWebViewWerror, Error> = when (result2) {
            is Result.Success -> Result.Success(result2.value)
            is Result.Failure -> Result.Failure(Error.WerrorSubmissionFailed.create(payload, result2.error))
        }
        val result4: Result<Werror, Error> = when (result3) {
            is Result.Success -> {
                val inWebViewWerror = result3.value
                val werror = Werror.from(inWebViewWerror)
                // A werror whose instanceId differs from this process's id is not reported; the
                // caller receives WerrorSubmissionFailedWrongId instead.
                if (inWebViewWerror.instanceId == instanceId) {
                    Result.Success(werror)
                } else {
                    Result.Failure(Error.WerrorSubmissionFailedWrongId.create(payload))
                }
            }
            is Result.Failure -> Result.Failure(result3.error)
        }
        when (result4) {
            is Result.Success -> reportError(result4.value, status)
            is Result.Failure -> {}
        }
        // Null means the werror was accepted and reported; otherwise the rejection is returned and
        // nothing was sent.
        return when (result4) {
            is Result.Success -> null
            is Result.Failure -> result4.error
        }
    }

    // Delivers a one-off scan result posted by a web view to the callback waiting for it.
    @Throws(Error.ParserDecoding::class, JSONException::class)
    internal fun submitOneOffScanResult(webView: WebView, payload: String) {
        updateWebView(webView, false, null)
        lock.withLock { configHolder.state }
        // Removing the callback and recording the web view happen under one lock, so a result
        // delivers to its callback at most once even if the web view posts twice.
        val (wasPending, callback) = lock.withLock {
            val callback = pendingCallbacks.remove(webView)
            val wasPending = callback != null
            if (wasPending) {
                webViews.add(webView)
            }
            Pair(wasPending, callback)
        }
        if (wasPending) {
            // The web view stays in webViews for one second after its result arrives, so late
            // callbacks from the same load still find it; the removal is posted to the main looper
            // and takes the lock.
            mainHandler.postDelayed({ lock.withLock { webViews.remove(webView) } }, 1000L)
        }
        // The payload is decoded only when a callback was waiting; a result with no pending
        // request is dropped without parsing.
        if (callback != null) {
            val decoder = PayloadDecoder.Companion
            val result1: Result<Boolean, Error> = when (val result = decoder.decodeBytes(payload)) {
                is Result.Success -> {
                    when (val result2 = decoder.decode(result.value, OneOffScanResult.Companion::fromJson, decoder::parseJson)) {
                        is Result.Success -> {
                            val scanResult = result2.value
                            if (scanResult.instanceId == instanceId) {
                                Result.Success(scanResult.detected)
                            } else {
                                Result.Failure(Error.OneOffScanResultSubmissionFailedWrongId.create(payload))
                            }
                        }
                        is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, result2.error))
                    }
                }
                is Result.Failure -> Result.Failure(Error.OneOffScanResultSubmissionFailed.create(payload, result.error))
            }
            callback(result1)
        }
    }

    public companion object {
        private var instance: Lorvemex? = null

        private var pendingInstance: Lorvemex? = null

        /**
         * One process-wide id shared by every instance; payloads posted from web views carry it
         * back, and anything with a different id is rejected as not belonging to this process.
         * Masking keeps the low 32 bits so the value fits a UInt without sign loss.
         */
        private val instanceId: UInt = (Random().nextLong() and 0xFFFFFFFFL).toUInt()
        /**
         * Each jitter is drawn once per process and stays fixed for its lifetime.
         */
        private val retryJitter = Random().nextDouble()
        private val delayJitter = Random().nextDouble()
        private val timeoutJitter = Random().nextDouble()
        private val backoffJitter = Random().nextDouble()
        internal val configRandom = Random().nextDouble()

        private val staticLock = ReentrantLock()
        private val mainThreadHandler = Handler(Looper.getMainLooper())
        private val sharedLock = ReentrantLock()
        private val executor = Executors.newSingleThreadExecutor()
        private val fixedThreadPool = Executors.newFixedThreadPool(2)
        /**
         * A core size of zero keeps no idle scheduler threads alive between tasks.
         */
        private val scheduler = Executors.newScheduledThreadPool(0)
        private val dataLock = ReentrantLock()
        private val sessionTracker = SessionTracker()
        private val eventTracker = EventTracker()

        private fun unexpectedError(throwable: Throwable): Error.Unexpected {
            val unexpected = Error.Unexpected.fromThrowable(throwable)
            // Logging is guarded so building the error value cannot itself fail when the log call
            // throws.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (e: Throwable) {
            }
            return unexpected
        }

        private fun reportError(werror: Werror, status: ConfigState) {
            WerrorReporter.report(werror, status)
        }

        // Sends the ad environment as an "InAppSample" werror.
        internal fun submitAdEnvironmentSample(adEnvironment: Settings2, status: ConfigState) {
            val attributes = buildMap<String, JsonValue> {
                // baseURL and additionalConfigsSelected are left out entirely when their values
                // are null rather than sent as nulls.
                adEnvironment.name?.let { put("baseURL", JsonValue.JsonString(it)) }
                put("isNative", JsonValue.JsonBoolean(adEnvironment.flag))
                put("versionConfigCDNFormat", JsonValue.JsonString("38"))
                put("versionScanningScriptAPI", JsonValue.JsonString("38"))
                put("additionalConfigRandom", JsonValue.JsonNumber(adEnvironment.rate))
                adEnvironment.tags?.let { tags ->
                    put("additionalConfigsSelected", JsonValue.JsonArray(tags.map<String, JsonValue> { JsonValue.JsonString(it) }.toTypedArray()))
                }
                put("environment", Environment.encodeEnvironment(adEnvironment.environment))
            }
            // The sample is built as a success and unwrapped immediately, so this step cannot
            // fail.
            val sample = Result.Success<SampleReport, Error>(SampleReport("InAppSample", JsonValue.JsonObject(attributes))).value
            val werror = Werror.fromReport(sample, status.reportingContext, instanceId)
            reportError(werror, status)
        }

        /**
         * Each of these handlers updates state only on success; a failure leaves the stored value
         * unchanged.
         */
        private fun Lorvemex.onConfigLoaded(message: Result<TextHolder, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> currentConfig = message.value
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onConfigCleared(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> currentConfig = null
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onPendingScanCleared(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> pendingScanState = null
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScanStateLoaded(message: Result<ScriptSlices, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> pendingScanState = message.value
                    is Result.Failure -> {}
                }
            }
        }

        private fun Lorvemex.onScheduledTaskCancelled(message: Result<*, *>) {
            lock.withLock {
                when (message) {
                    is Result.Success -> {
                        // Cancelling with false lets a run already in progress finish; only future
                        // runs are prevented.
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

        private fun Lorvemex.reloadConfig() {
            val unexpected: Error.Unexpected? = try {
                // The updated wrapper is taken under the lock, and the load runs outside it so a
                // slow load does not block other callers.
                val wrapper = lock.withLock { configHolder.updated() }
                // The refresh callback receives the same wrapper the load started from, tying the
                // result to that request.
                loadConfig(wrapper.source(), ConfigRefreshCallback(this, wrapper))
                null
            } catch (e: Throwable) {
                unexpectedError(e)
            }
            if (unexpected != null) {
                reportUnexpected(unexpected)
            }
        }
    }
}
