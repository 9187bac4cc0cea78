package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.util.Random
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class Lorvemex private constructor(
    internal val settings: Settings,
    internal var configHolder: BaseConfig.Holder,
    internal val lifecycleTracker: LifecycleTracker,
) {
    internal var updateSession: UpdateSession? = null
    internal var scripts: ScriptBundle? = null
    internal var activeHandle: ActiveHandle? = null
    internal val lock = ReentrantLock()
    internal val slotMatcher = SlotMatching.Subscriptions()
    internal val pendingCallbacks = LinkedHashMap<WebView, (Result<*, *>) -> Unit>()
    internal val webViews = LinkedHashSet<WebView>()
    internal val mainHandler = Handler(Looper.getMainLooper())

    sealed class Placement {
        object Auto : Placement()

        class Explicit(@JvmField val placementId: String) : Placement()

        object None : Placement()
    }

    fun reportAd(report: AdReporter.Report, nativeAd: NativeAd, completion: Completion<Result<Unit, Error>>) {
        val onResult = ReportAdCompletion(this, completion)
        try {
            submitAdReport(report, AdSource.Native(nativeAd), onResult)
        } catch (e: Throwable) {
            val unexpected = Error.Unexpected.fromThrowable(e)
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            onResult.invoke(Result.Failure(unexpected))
        }
    }

    fun registerCallback(webView: WebView, callback: DeferredDetection) {
        val registry = slotMatcher
        val registryLock = registry.lock
        val callbacks = registry.callbacks
        // This list is read and changed without taking registryLock. Only the delayed removal is
        // given that lock.
        val list = callbacks[webView]
        if (list == null) {
            callbacks[webView] = mutableListOf<(String?) -> Unit>(callback)
        } else {
            list.add(callback)
        }
        // After 3 seconds the callback is removed again, so a deferred detection whose slot never
        // gets matched is not kept forever.
        mainHandler.postDelayed({
            unsubscribeListener(this, registryLock, webView, callback, registry)
        }, 3000L)
    }

    fun prepareScan(
        slotName: String?, shouldConvertWebView: Boolean, config: BaseConfig
    ): Result<HtmlInjectionOutcome, Error> {
        return if (config.isLorvemexEnabled) {
            if (config.isIntegrationEnabled) {
                // A fresh random draw is made on every call, so sampling is decided per scan. The
                // configRandom value passed below stays fixed for the whole process.
                val rand = Random().nextDouble()
                val (shouldSample, isScanningEnabled) = when (shouldConvertWebView) {
                    // Converted web views use scanningThreshold and isVirtualMemoryEnabled, while
                    // the rest use randomFraction and isVirtualMemoryCheck. For example, with rand
                    // 0.3 and a threshold of 0.5, the web view is sampled.
                    true -> (rand < config.scanningThreshold) to config.isVirtualMemoryEnabled
                    false -> (rand < config.randomFraction) to config.isVirtualMemoryCheck
                }
                val reportSettings = if (shouldSample) {
                    Settings2(slotName, shouldConvertWebView, configRandom, config.integrationsList, Environment.current)
                } else {
                    null
                }
                val injectionResult: Result<ScriptInjector, Error> = if (isScanningEnabled) {
                    val memoryUsage = Runtime.memoryUsage(AppContextHolder.appContext())
                    val systemUsage = memoryUsage.systemUsage
                    val heapUsage = memoryUsage.heapUsage
                    // A null usage reading never counts as reaching a limit, so a missing
                    // measurement does not switch scanning off.
                    val systemLimitReached = when (val limit = config.systemUsageLimit) {
                        Limit.None -> false
                        is Limit.Max -> systemUsage != null && systemUsage >= limit.value
                    }
                    val heapLimitReached = when (val limit = config.heapUsageLimit) {
                        Limit.None -> false
                        is Limit.Max -> heapUsage != null && heapUsage >= limit.value
                    }
                    if (!systemLimitReached && !heapLimitReached) {
                        // Targeting lists only apply when shouldConvertWebView is false
                        val shouldFilterTargets = !shouldConvertWebView
                        // When the slot is excluded, the scan fails with ScanningTargetExcluded,
                        // but sampling still happens and the method still returns Success with the
                        // failure inside the outcome.
                        val isTargetAllowed = if (shouldFilterTargets) {
                            // The targeting mode decides the default and which list overrides it
                            val (primary, secondary, defaultAllowed) = when (config.targetingMode.ordinal) {
                                0 -> Triple(config.blockList, config.allowList, true)
                                1 -> Triple(config.allowList, config.blockList, false)
                                else -> throw NoWhenBranchMatchedException()
                            }
                            // A slot flips away from the default only if the primary list matches
                            // it and the secondary list does not. In mode 0 a blocked slot that is
                            // also allow-listed stays allowed. In mode 1 an allowed slot that is
                            // also block-listed stays denied.
                            if (primary.matches(slotName) && !secondary.matches(slotName)) {
                                !defaultAllowed
                            } else {
                                defaultAllowed
                            }
                        } else {
                            true
                        }
                        if (isTargetAllowed) {
                            val bundle = lock.withLock { scripts }
                            val compiledScript: Result<CompiledScript, Error> = if (bundle == null) {
                                Result.Failure(Error.ScanningNotAvailableUponIntegration)
                            } else {
                                Result.Success(bundle.compiledScript)
                            }
                            // Both failure paths here report ScanningNotAvailableUponIntegration
                            // wrapped in ScanningScriptIntegration, which happens when no script
                            // bundle has been loaded yet.
                            when (compiledScript) {
                                is Result.Success -> Result.Success(ScriptInjector(compiledScript.value.text))
                                is Result.Failure -> Result.Failure(
                                    Error.ScanningScriptIntegration.fromError(Error.ScanningNotAvailableUponIntegration)
                                )
                            }
                        } else {
                            Result.Failure(Error.ScanningTargetExcluded)
                        }
                    } else {
                        Result.Failure(Error.ScanningDisabledDueToMemoryThreshold.fromUsage(heapUsage, systemUsage))
                    }
                } else {
                    Result.Failure(Error.ScanningDisabled)
                }
                // The outer Success means only that Lorvemex and the integration are enabled. The
                // caller must still inspect injectionResult to see whether a script will be
                // injected.
                Result.Success(HtmlInjectionOutcome(reportSettings, injectionResult))
            } else {
                Result.Failure(Error.IntegrationDisabled)
            }
        } else {
            Result.Failure(Error.LorvemexDisabled)
        }
    }

    fun hookWebView(
        webView: WebView,
        webViewContentString: String,
        slotName: String?,
    ): Result<String, Error> {
        // The config is read once, so the scan decision and the environment sample use the same
        // snapshot.
        val config = lock.withLock { configHolder.config }
        val result = prepareScan(slotName, false, config)
        return when (result) {
            is Result.Success -> {
                val outcome = result.value
                val reportSettings = outcome.reportSettings
                if (reportSettings != null) {
                    // The environment sample is submitted whenever sampling hit, whether or not
                    // the injection succeeded.
                    submitAdEnvironmentSample(reportSettings, config)
                }
                when (val injection = outcome.htmlInjectionResult) {
                    is Result.Success -> Result.Success(
                        injectScript(webView, injection.value, webViewContentString).value
                    )
                    is Result.Failure -> Result.Failure(Error.HookW1.fromError(injection.error))
                }
            }
            is Result.Failure -> Result.Failure(result.error)
        }
    }

    fun onRenderProcessGone(
        webView: WebView, didCrash: Boolean?, renderPriorityAtExit: Int?
    ) {
        // The callback is removed under the lock, so it fires at most once per web view, even if a
        // scan result races with the render-process-gone notice.
        val callback = lock.withLock { pendingCallbacks.remove(webView) }
        if (callback != null) {
            callback(
                Result.Failure(
                    Error.OneOffScanResultWebViewRenderProcessGone.fromRenderGone(
                        webView.url, didCrash, renderPriorityAtExit
                    )
                )
            )
        }
    }

    fun onDetectionReport(webView: WebView, payload: String) {
        val config = lock.withLock { configHolder.latest().config() }
        val (callback, shouldRegister) = when (val mode = config.detectionMode) {
            is DetectionObserving.Mode.Disabled -> Pair<Callback?, Boolean>(null, false)
            is DetectionObserving.Mode.WithoutSlotMatching -> Pair<Callback?, Boolean>(mode.callback, false)
            is DetectionObserving.Mode.WithSlotMatching -> Pair<Callback?, Boolean>(mode.callback, true)
        }

        if (callback != null) {
            // This is the single delivery path, used both for immediate results and for failures.
            // Deferred detections receive the same function.
            val deliver: (Result<*, *>) -> Unit = { hookWebViewCallback(this, webView, callback, it) }
            var result: Result<*, *>? = null
            try {
                var shouldDeliverNow = true
                // This raw report is sent before the payload is decoded or verified, so even
                // malformed payloads get reported when reporting is enabled.
                if (config.isDetectionReportingEnabled) {
                    val detectionPayload = DetectionPayload.fromPayload(payload)
                    val werror = Werror.fromReport(detectionPayload, config.appInfo, instanceId)
                    reportWerror(werror, config)
                }
                val decoded = Parsers.decodeBase64(payload)
                val verified: Result<DetectionObserving.WebViewReports.WebViewReport, Error> = when (decoded) {
                    is Result.Success -> {
                        val parsed = Parsers.parseJson(
                            decoded.value,
                            CompanionDecoder(DetectionObserving.WebViewReports.WebViewReport.Companion),
                            ParserAdapter(Parsers)
                        )
                        when (parsed) {
                            is Result.Success -> {
                                val report = parsed.value
                                // A report carrying another instanceId belongs to a different SDK
                                // instance in the same page, so it is rejected as a wrong-ID
                                // submission.
                                if (report.instanceId == instanceId) {
                                    Result.Success(report)
                                } else {
                                    Result.Failure(Error.DetectionReportSubmissionFailedWrongId.fromPayload(payload))
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.DetectionReportSubmissionFailedWithError.fromPayloadError(payload, parsed.error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.DetectionReportSubmissionFailedWithError.fromPayloadError(payload, decoded.error)
                    )
                }

                val handler = DetectionEventHandler(config)
                var error: Error? = null
                var data: DetectionObserving.WebViewReports.ReportData? = null
                when (verified) {
                    is Result.Success -> {
                        var slotName: String? = null
                        when (val slotNameResult = detectAdType(webView)) {
                            is Result.Success -> slotName = slotNameResult.value
                            is Result.Failure -> error = slotNameResult.error
                        }
                        data = DetectionObserving.WebViewReports.ReportData.fromWebViewReport(verified.value, slotName)
                        // Deferring happens only in WithSlotMatching mode, and only when the slot
                        // is not already observed. The detection is then handed off, so nothing is
                        // delivered from this call.
                        if (!isDetectionObserved(slotName) && shouldRegister) {
                            // Delivery waits until the slot of this web view is matched
                            registerCallback(webView, DeferredDetection(this, deliver, handler, data))
                            shouldDeliverNow = false
                            // Clearing data keeps the deferred report out of the immediate path,
                            // even though that path is already skipped.
                            data = null
                        }
                    }
                    is Result.Failure -> error = verified.error
                }
                // A slot-name failure is reported here, but the detection is still delivered with
                // a null slot name.
                if (error != null) {
                    val werror = Werror.fromError(error, config, instanceId)
                    if (werror != null) {
                        reportWerror(werror, config)
                    }
                }
                if (shouldDeliverNow) {
                    val event = handler(data, null)
                    result = Result.Success(event)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                result = Result.Failure(unexpected)
            }
            if (result != null) {
                deliver(result)
            }
        }
    }

    companion object {
        /**
         * These random values are drawn once per process and shared by every Lorvemex instance.
         */
        internal val instanceId: UInt = Random().nextLong().toUInt()
        internal val delayJitter: Double = Random().nextDouble()
        internal val randomFraction4: Double = Random().nextDouble()
        internal val configRandom: Double = Random().nextDouble()
        internal val staticLock = ReentrantLock()
        internal val mainThreadHandler = Handler(Looper.getMainLooper())
        internal val samplingDefaults = SamplingDefaults()
        internal val samplingState = SamplingState()

        @JvmStatic
        fun onHandleReleased(lorvemex: Lorvemex, message: Result<*, *>): Unit {
            lorvemex.lock.withLock {
                // Only a Success clears the handle. A Failure keeps it.
                when (message) {
                    is Result.Success -> lorvemex.activeHandle = null
                    is Result.Failure -> {}
                }
            }
        }

        @JvmStatic
        fun onHandleReceived(lorvemex: Lorvemex, message: Result<*, *>): Unit {
            lorvemex.lock.withLock {
                // Only a Success replaces the handle. A Failure leaves the previous handle in
                // place.
                when (message) {
                    is Result.Success -> lorvemex.activeHandle = message.value as ActiveHandle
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
                unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            // Reporting happens outside the first try so a failure while removing the web view
            // still gets logged and sent as a werror. Any error during that reporting is
            // swallowed.
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.latest().config() }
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
        fun notifyListeners(listeners: List<(String?) -> Unit>, slotName: String?) {
            for (listener in listeners) {
                listener(slotName)
            }
        }

        @JvmStatic
        fun randomForConfig(): Double = configRandom

        @JvmStatic
        fun getHandler(lorvemex: Lorvemex): Handler = lorvemex.mainHandler

        @JvmStatic
        fun onWebViewFetched(
            lorvemex: Lorvemex, callback: (Result<*, *>) -> Unit, webViewGeneric: View?
        ) {
            // The callback always runs, either with the resolved web view or with the Unexpected
            // error.
            val result: Result<*, *> = try {
                Result.Success(lorvemex.resolveWebView(webViewGeneric))
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            callback(result)
        }

        @JvmStatic
        fun startScan(
            lorvemex: Lorvemex, webView: WebView, callback: ((Result<*, *>) -> Unit)?
        ) {
            var unexpected: Error.Unexpected? = null
            try {
                lorvemex.scanWebView(webView, callback)
            } catch (e: Throwable) {
                unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.latest().config() }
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
        fun scanWebViewSilently(lorvemex: Lorvemex, webView: WebView) {
            var unexpected: Error.Unexpected? = null
            try {
                // This does the same as startScan, but with no callback, so the only trace of a
                // failure is the log and werror below.
                lorvemex.scanWebView(webView, null)
            } catch (e: Throwable) {
                unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
            }
            if (unexpected != null) {
                try {
                    val config = lorvemex.lock.withLock { lorvemex.configHolder.latest().config() }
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
    }
}
