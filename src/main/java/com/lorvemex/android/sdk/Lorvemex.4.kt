package com.lorvemex.android.sdk

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.webkit.WebView
import java.lang.ref.WeakReference
import java.net.MalformedURLException
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Random
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import kotlin.Triple
import kotlin.UInt
import kotlin.concurrent.withLock

class Lorvemex {

    var scanningScript: ScanningScript? = null
    var scriptLoadState: ScriptLoadState? = null // Lock-protected
    var scheduledTask: ScheduledFuture<*>? = null
    var installedUpdate: InstalledUpdate? = null
    val lock = ReentrantLock()
    val slotMatcher = SlotMatching.SlotMatcher()
    val nativeAdCompletions = LinkedHashMap<WebView, (Result<String, Error>) -> Unit>() // Lock-protected
    val reportingWebViews = LinkedHashSet<WebView>() // Lock-protected
    val mainHandler = Handler(Looper.getMainLooper())
    val settings: Settings
    var configWrapper: AdConfig.ConfigWrapper // Lock-protected
    val scanningScriptSource: ScanningScriptSource
    val nativeScanningWebViewClient: LorvemexNativeScanningWebViewClient

    /**
     * The config is read under the lock, but logging and building the report happen outside it, so
     * reporting never holds the lock.
     */
    fun reportError(error: Error) {
        val config = lock.withLock { configWrapper.current().config }
        val localizedMessage = error.localizedMessage
        Log.e("LorvemexSDK", "Error: <" + (localizedMessage ?: "No description") + ">")
        Werror.factory.fromError(error, config, instanceId)?.report(config)
    }


    fun scanSlot(source: SlotMatching.Marked, s: String) {
        val slotView: View = when (source) {
            is SlotMatching.Marked.SlotView -> source.slotView
        }
        val slotMatcherRequest = SlotMatching.SlotMatcher.SlotMatcherRequest.Failed(slotView, s)
        scanSlot(slotMatcherRequest) { onScanSlot(this, it) }
    }

    fun reportAd(
        report: AdReporter.Report,
        source: AdSource,
        completion: ReportAdCompletion,
    ) {
        // Config and scriptLoadState are read together in one locked section so the report sees a
        // consistent pair; the rest of the method runs outside the lock.
        val (config, triggeredScriptSample) = lock.withLock {
            configWrapper.current().config to scriptLoadState
        }
        val adReportMode = config.adReporterMode
        // Both Mode values are listed so a new mode fails to compile here instead of silently
        // choosing a slot-matching default.
        val isSlotMatchingEnabled = when (adReportMode) {
            AdReporter.Mode.ENABLED -> true
            AdReporter.Mode.DISABLED -> false
        }
        val adReportComplete: (Result<Pair<ScriptLoadState, WebView?>, Error>) -> Unit = {
            onReportAdResult(this, completion, lock, report, it)
        }
        // A null result means the completion is invoked later by an asynchronous step
        val checkErrorPre: Result<Pair<ScriptLoadState, WebView?>, Error>? = try {
            if (config.isReportAdEnabled) {
                // A null scriptLoadState means no scanning script is loaded yet, so every ad
                // source fails the same way before any slot matching or WebView work.
                if (triggeredScriptSample == null) {
                    Result.Failure(Error.ScanningNotAvailableUponAdReport)
                } else {
                    when (source) {
                        is AdSource.WebViewSource -> {
                            val webView = source.webView
                            Result.Success(triggeredScriptSample to webView)
                        }
                        is AdSource.MarkedSource -> {
                            val marked = source.marked
                            if (!isSlotMatchingEnabled) {
                                Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                            } else {
                                val slotView: View = when (marked) {
                                    is SlotMatching.Marked.SlotView -> marked.slotView
                                }
                                scanSlot(
                                    SlotMatching.SlotMatcher.SlotMatcherRequest.ViewOnly(slotView),
                                    SlotViewReportCompletion(this, adReportComplete, triggeredScriptSample)
                                )
                                null
                            }
                        }
                        is AdSource.PlacementSource -> {
                            val placement = source.placementId
                            // Placement and marked-view sources need slot matching to find the
                            // WebView; a direct WebView source does not, so it bypasses this
                            // check.
                            if (!isSlotMatchingEnabled) {
                                Result.Failure(Error.SlotMatchingDisabledForAdReporter)
                            } else {
                                scanSlot(
                                    SlotMatching.SlotMatcher.SlotMatcherRequest.Placed(placement),
                                    PlacementReportCompletion(this, adReportComplete, triggeredScriptSample)
                                )
                                null
                            }
                        }
                        is AdSource.NativeAdSource -> {
                            val nativeAd = source.nativeAd
                            val context: Context? = getAppContext()
                            // Context, ad data extraction and encoding are checked before the
                            // WebView is created, so a failure at any of them never creates a
                            // WebView.
                            val result: Result<Triple<WebView, String, String>, Error> = if (context == null) {
                                Result.Failure(Error.SubmitNativeAdDataApplicationContextNotAvailable)
                            } else {
                                when (val it = NativeAd.extractAdData(nativeAd)) {
                                    is Result.Success -> {
                                        when (val json = AdDataRecord.AdDataEncoder.encode(it.value)) {
                                            is Result.Success -> {
                                                val rawHtml = json.value
                                                val webView = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                                webView.webViewClient = nativeScanningWebViewClient
                                                webView.tag = 9998
                                                webView.settings.javaScriptEnabled = true
                                                val baseUrl = when (nativeAd) {
                                                    is NativeAd.GMA -> "https://nn.adscan.example"
                                                    is NativeAd.GMACustom -> "https://cn.adscan.example"
                                                }
                                                Result.Success(Triple(webView, rawHtml, baseUrl))
                                            }
                                            is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.fromError(json.error))
                                        }
                                    }
                                    is Result.Failure -> Result.Failure(Error.SubmitNativeAdData.fromError(it.error))
                                }
                            }
                            when (result) {
                                is Result.Success -> {
                                    val (webView, rawHtml, baseUrl) = result.value
                                    // The WebView is built here but loaded by the posted task on
                                    // the main thread, since WebView work has to run there;
                                    // completion comes from that task.
                                    MainThreadRunner.post(
                                        NativeAdReportTask(this, triggeredScriptSample, webView, adReportComplete, baseUrl, rawHtml)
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
            val unexpected = Error.Unexpected.fromThrowable(e)
            // Logging is wrapped so a failure in Log cannot escape and skip the completion below.
            try {
                Log.e("LorvemexSDK", "Unexpected error $unexpected")
            } catch (ignored: Throwable) {
            }
            Result.Failure(unexpected)
        }
        // A null result means an asynchronous step (slot scan or native ad task) now owns the
        // completion, so it is invoked here only for results decided synchronously; this keeps the
        // completion to a single call.
        if (checkErrorPre != null) {
            adReportComplete(checkErrorPre)
        }
    }

    fun attachWebView(webView: WebView, triggeredScriptSample: ScriptInjector, rawHtml: String): Result.Success<String> {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(WebView_Interface(this, webView), ScanningScriptSource.Salt.MessageKeys.interfaceToNative)
        // Weak references keep the SDK and the view collectable if they go away before the attach
        // callback runs; a cleared reference just skips the report.
        val lorvemexRef = WeakReference(this)
        val webViewRef = WeakReference(webView)
        // If the view is already in a window no attach event will follow, so reporting happens at
        // once; otherwise AttachListener reports on attach.
        if (webView.isAttachedToWindow) {
            // View is already attached.
            val unexpected = try {
                val lorvemex = lorvemexRef.get()
                if (lorvemex != null) {
                    val view = webViewRef.get()
                    if (view != null) {
                        lorvemex.reportWebView(view, true, null)
                    }
                }
                null
            } catch (e: Throwable) {
                val wrapped = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $wrapped")
                } catch (ignored: Throwable) {
                }
                wrapped
            }
            // Errors from the immediate report are forwarded to reportError, which is itself
            // guarded so attachWebView still returns the injected HTML.
            if (unexpected != null) {
                try {
                    reportError(unexpected)
                } catch (ignored: Throwable) {
                }
            }
        } else {
            webView.addOnAttachStateChangeListener(AttachListener(webView, this, lorvemexRef, webViewRef))
        }
        // The returned HTML is the raw ad data with the scanning script injected; the caller loads
        // it into the WebView.
        return Result.Success(triggeredScriptSample.injectScript(rawHtml))
    }

    @Throws(MalformedURLException::class)
    fun fetchConfig(configOld: AdConfig, completion_mayLock: (Result<AdConfig.ConfigWrapper, Error>) -> Unit) {
        Companion.fetchConfig(configOld) { onConfigFetched(this, completion_mayLock, it) }
    }

    companion object {
        /**
         * These values are drawn once per process and shared by all instances, so sampling
         * decisions made from them stay stable across config refetches.
         */
        val instanceId: UInt = Random().nextLong().toUInt()
        val firstRandomDraw: Double = Random().nextDouble()
        val secondRandomDraw: Double = Random().nextDouble()
        val thirdRandomDraw: Double = Random().nextDouble()
        val fourthRandomDraw: Double = Random().nextDouble()
        /**
         * A single-thread executor runs background work in submission order.
         */
        val backgroundExecutor: ExecutorService = Executors.newSingleThreadExecutor()
        val sdkInfo = SdkInfo()

        @JvmStatic
        fun onReportAdResult(
            lorvemex: Lorvemex,
            completion: (Result<String, Error>) -> Unit,
            lock: ReentrantLock,
            report: AdReporter.Report,
            webViewFetchResult: Result<Pair<ScriptLoadState, WebView?>, Error>
        ) {
            val failure: Result<String, Error>? = try {
                when (webViewFetchResult) {
                    is Result.Success -> {
                        val (triggeredScriptSample, webView) = webViewFetchResult.value
                        if (webView == null) {
                            Result.Failure(Error.ReportAdNoCorrespondingWebViewFound)
                        } else {
                            // The add under the lock is the guard against concurrent reports on
                            // one WebView: a second report for a WebView already in the set fails
                            // with ReportAdAlreadyReporting instead of starting another scan.
                            val added = lock.withLock { lorvemex.reportingWebViews.add(webView) }
                            if (added) {
                                // Once the WebView is registered, failures to start the scan go
                                // through reportCompletion rather than straight to completion, so
                                // a started report always ends in ReportCompletion.
                                val reportCompletion = ReportCompletion(lorvemex, completion, lock, webView)
                                val startFailure: Result<String, Error>? = try {
                                    Environment.current()
                                    val reportMessage = ScannerMessage.ReportAd.create(report, "6.1.4", "38")
                                    MainThreadRunner.post(
                                        ReportScanTask(lorvemex, reportCompletion, reportMessage, webView, triggeredScriptSample)
                                    )
                                    null
                                } catch (e: Throwable) {
                                    val unexpected = Error.Unexpected.fromThrowable(e)
                                    try {
                                        Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                    } catch (ignored: Throwable) {
                                    }
                                    Result.Failure(unexpected)
                                }
                                // startFailure is only non-null when building or posting the scan
                                // threw; the task itself reports later through reportCompletion.
                                if (startFailure != null) {
                                    reportCompletion(startFailure)
                                }
                                // Returning null here means completion is left to
                                // reportCompletion, either now on a start failure or later from
                                // the posted scan task.
                                null
                            } else {
                                Result.Failure(Error.ReportAdAlreadyReporting)
                            }
                        }
                    }
                    is Result.Failure -> Result.Failure(webViewFetchResult.error)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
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

        @JvmStatic
        fun submitNativeAd(lorvemex: Lorvemex, ad: NativeAd, completion: (Result<String, Error>) -> Unit) {
            val adConfig = lorvemex.lock.withLock { lorvemex.configWrapper.config }
            val context: Context? = getAppContext()
            val error: Error? = if (context == null) {
                Error.SubmitNativeAdDataApplicationContextNotAvailable
            } else {
                val baseURL = when (ad) {
                    is NativeAd.GMA -> "https://nn.adscan.example"
                    is NativeAd.GMACustom -> "https://cn.adscan.example"
                }
                when (val init = lorvemex.resolveWebView(baseURL, true, adConfig)) {
                    is Result.Success -> {
                        // The resolved environment, when present, is handed on before the injector
                        // result is checked, so it is applied even if the injector failed.
                        init.value.environment?.let { resolveScanningSample(it, adConfig) }
                        when (val injectorResult = init.value.injector) {
                            is Result.Success -> {
                                val triggeredScriptSound = injectorResult.value
                                when (val it = NativeAd.extractAdData(ad)) {
                                    is Result.Success -> {
                                        when (val json = AdDataRecord.AdDataEncoder.encode(it.value)) {
                                            is Result.Success -> {
                                                val rawHtml = json.value
                                                val webView = ConfiantNativeScanningWebView_a2dcc428_1ed3_4e45_887e_7ffe44c4ac7d(context)
                                                webView.webViewClient = lorvemex.nativeScanningWebViewClient
                                                webView.tag = 9998
                                                val html = lorvemex.attachWebView(webView, triggeredScriptSound, rawHtml).value
                                                // The completion is registered under the lock before
                                                // loadDataWithBaseURL, so a callback triggered by
                                                // the load can already find it.
                                                lorvemex.lock.withLock {
                                                    lorvemex.nativeAdCompletions[webView] = completion
                                                }
                                                // The base URL differs per native ad type; loading
                                                // with it gives the page that origin instead of an
                                                // opaque data origin.
                                                webView.loadDataWithBaseURL(baseURL, html, "text/html", "UTF-8", null)
                                                null
                                            }
                                            is Result.Failure -> Error.SubmitNativeAdData.fromError(json.error)
                                        }
                                    }
                                    is Result.Failure -> Error.SubmitNativeAdData.fromError(it.error)
                                }
                            }
                            is Result.Failure -> Error.SubmitNativeAdData.fromError(injectorResult.error)
                        }
                    }
                    is Result.Failure -> Error.SubmitNativeAdData.fromError(init.error)
                }
            }
            // A null error means the WebView load started and the stored completion will be called
            // later; only early failures complete here.
            if (error != null) {
                completion(Result.Failure(error))
            }
        }

        @JvmStatic
        fun onConfigFetched(
            lorvemex: Lorvemex,
            completion: (Result<AdConfig.ConfigWrapper, Error>) -> Unit,
            getConfigCDNResult: Result<ConfigResolver.Selection, Error>
        ) {
            // Any throw while building the config wrapper is turned into an Unexpected failure so
            // completion still receives a result.
            val result: Result<AdConfig.ConfigWrapper, Error> = try {
                when (getConfigCDNResult) {
                    is Result.Success -> Result.Success(
                        AdConfig.ConfigDefaults.create(
                            lorvemex.settings,
                            getConfigCDNResult.value,
                            instanceId,
                            firstRandomDraw,
                            secondRandomDraw,
                            thirdRandomDraw,
                            fourthRandomDraw
                        ).wrap(lorvemex.scanningScriptSource.contract())
                    )
                    is Result.Failure -> Result.Failure(getConfigCDNResult.error)
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.fromThrowable(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (ignored: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // Failures are reported before completion is called; reportError is guarded so a
            // failure there never prevents completion.
            try {
                when (result) {
                    is Result.Failure -> lorvemex.reportError(result.error)
                    is Result.Success -> Unit
                }
            } catch (ignored: Throwable) {
            }
            completion(result)
        }
    }

    /**
     * Idle and Cleared are singletons while Placed carries the placement id, so comparing states
     * by identity works only for the two objects.
     */
    abstract class PlacementState {
        object Idle : PlacementState()
        class Placed(val placementId: String) : PlacementState()
        object Cleared : PlacementState()
    }
}
