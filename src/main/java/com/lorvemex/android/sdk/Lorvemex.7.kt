package com.lorvemex.android.sdk

import android.net.Uri
import android.util.Log
import java.io.InputStream
import java.net.MalformedURLException
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock
import kotlin.Pair
import kotlin.Unit
import kotlin.concurrent.withLock
import kotlin.jvm.JvmStatic

class Lorvemex private constructor(
    private val settings: Settings,
    internal var config: TextHolder,
    internal var configHolder: AdConfig.ConfigWrapper,
    internal val webViewClient: LorvemexNativeScanningWebViewClient,
) {

    private val lock = ReentrantLock()

    private val pendingCallbacks = LinkedHashMap<Any, Any>()

    sealed class PlacementTarget {
        object Default : PlacementTarget()

        class WithPlacementId(val placementId: String) : PlacementTarget()

        object Unspecified : PlacementTarget()
    }

    companion object {

        private var instance: Lorvemex? = null

        private val staticLock = ReentrantLock()

        private val sharedLock = ReentrantLock()

        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        private val fixedThreadPool: ExecutorService = Executors.newFixedThreadPool(2)

        private val versionConfigCDNFormat = VersionConfigCDNFormat()

        private val baseUrl = BaseUrlFormat()

        fun download(url: URL, resultHandler: (Result<InputStream, Exception>) -> Unit) {
            // The executor reference is read under sharedLock. Downloads all run on one single
            // thread, so they execute one at a time in submission order.
            val executor = sharedLock.withLock { executor }
            executor.execute { performDownload(resultHandler, url) }
        }

        fun loadAppConfig(
            appConfig: AdConfig,
            callback: (Result<Unit, Error>) -> Unit,
        ) {
            val url = appConfig.getBaseUrl(baseUrl)
            download(url) { result -> parseScanningScriptDownload(appConfig, callback, url, result) }
        }

        @JvmStatic
        fun initialize(settings: Settings, completion: Completion<Result<Lorvemex, Error>>?) {
            val handler = CompletionHandler(completion)
            // Any Throwable, including an Error, is converted into Error.Unexpected and passed to
            // the completion, so initialize never throws to the caller.
            try {
                initializeInternal(settings, handler)
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.create(e)
                // Logging is guarded on its own so that a failure inside Log cannot prevent the
                // completion from being delivered.
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (_: Throwable) {
                }
                handler(Result.Failure(unexpected), null)
            }
        }

        @JvmStatic
        @Deprecated(message = "Please use instance method")
        fun mark(valueToMark: SlotMatching.Marked, withPlacementId: String): Result<Unit, Error> {
            // The AdConfig returned alongside the result is null when the SDK is not initialized
            // or an unexpected throw occurred. In those cases no werror is reported.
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
            // Reporting failures are swallowed, so mark returns the original result regardless of
            // any failure during error reporting.
            try {
                when (result) {
                    is Result.Success -> {}
                    is Result.Failure -> {
                        val config = pair.second
                        if (config != null) {
                            val error = result.error
                            val localizedMessage = error.localizedMessage
                            Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                            val werror = Werror.create(error, config, errorSequenceNumber())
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

        @JvmStatic
        @Deprecated(message = "Please use instance method")
        fun submitNativeAd(nativeAd: NativeAd, completion: Completion<Result<Boolean, Error>>) {
            val handler = CompletionHandler(completion)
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
            callback: (Result<Unit, Error>) -> Unit,
        ) {
            val baseUrl = appConfig.errorReportUrl
            // Builds the URL as errorReportUrl/<app name>/sdk/38/appconfig.json. Each appended
            // segment is encoded by Uri.Builder.
            val urlString = Uri.parse(baseUrl.toString()).buildUpon().run {
                appendPath(appConfig.appInfo.name)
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
            download(url) { result -> parseConfigDownload(appConfig, callback, null, url, result) }
        }

        private fun submitNativeAdInternal(nativeAd: NativeAd, handler: CompletionHandler) {
            // The instance is read under staticLock and the config under the instance's own lock.
            // Neither lock is held while the ad is processed.
            val lorvemex = staticLock.withLock { instance }
            if (lorvemex == null) {
                handler.handle(Result.Failure(Error.LorvemexNotInitialized), null)
            } else {
                val adConfig = lorvemex.lock.withLock { lorvemex.configHolder.config }
                lorvemex.processNativeAd(nativeAd) { result -> onNativeAdSubmitted(handler, adConfig, result) }
            }
        }

        fun postBytes(url: URL, bytes: ByteArray, callback: (Result<Boolean, Exception>) -> Unit) {
            // Posts run on a separate pool of two threads, so they never wait behind queued
            // downloads.
            fixedThreadPool.execute { performPost(callback, url, bytes) }
        }

        /**
         * A null identifier is never observed.
         */
        private fun isObservedForDetection(value: String?): Boolean =
            if (value == null) false else DetectionObserving.Registry.identifiers.contains(value)

        private fun markInternal(slot: SlotMatching.Marked, adPlacementId: String): Pair<Result<Unit, Error>, AdConfig?> {
            // Returns a LorvemexNotInitialized failure, with no config, when initialize has not
            // yet stored an instance.
            val lorvemex = staticLock.withLock { instance }
                ?: return Pair(Result.Failure(Error.LorvemexNotInitialized), null)
            val config = lorvemex.lock.withLock {
                lorvemex.configHolder.config
            }
            // The config was captured before marking, so any error reporting uses the config that
            // was current at that moment.
            lorvemex.markSlot(slot, adPlacementId)
            return Pair(Result.Success(Unit), config)
        }

        private fun sendWerror(werror: Werror, config: AdConfig) {
            reportWerror(werror, config)
        }

        private fun fillScanningScript(
            template: TextHolder,
            configWrapper: AdConfig.ConfigWrapper,
            parameters: ScanningParameters,
        ): Result<ScanningScript, Error> {
            val markers = parameters.markers
            val configForAllScanningScripts = configWrapper.configForAllScanningScripts
            // Every quoted si-placeholder is replaced before the marker and index checks, so the
            // indexes below refer to the substituted text.
            val script = template.text.replace("'\$lorvemex_si'", configForAllScanningScripts.siValue)
            val length = script.length
            val firstMarker = markers.firstMarker
            val result: Result<ScanningScript, Error>
            // The template must not already contain either marker, because the script is later
            // located or split by these markers. A marker that is already present is reported with
            // its position, 0 for the first and 1 for the second.
            if (script.contains(firstMarker)) {
                result = Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC.create(0, firstMarker))
            } else {
                val secondMarker = markers.secondMarker
                if (script.contains(secondMarker)) {
                    result = Result.Failure(Error.ScanningScriptTemplateFillCRMPRCSRC.create(1, secondMarker))
                } else {
                    // Only the first occurrence of each placeholder is used, and any later copies
                    // stay in the middle or suffix text.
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
                            // Both placeholders are 14 characters long, so each end index is
                            // exclusive. For example, an in-placeholder at 100 and an
                            // sw-placeholder at 200 split into [0,100), [114,200) and
                            // [214,length).
                            val swEnd = swIndex + 14
                            // The flag passed to ScanningScript.create records which placeholder
                            // comes first: true when the in-placeholder precedes the
                            // sw-placeholder, false when the order is reversed.
                            if (inIndex < swIndex) {
                                // Overlapping placeholders cannot be split into prefix, middle and
                                // suffix, so they are reported with all four indexes instead.
                                if (inEnd <= swIndex) {
                                    val prefix = script.substring(0, inIndex)
                                    val middle = script.substring(inEnd, swIndex)
                                    val suffix = script.substring(swEnd, length)
                                    result = ScanningScript.create(firstMarker, secondMarker, prefix, middle, suffix, true)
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
                                    result = ScanningScript.create(firstMarker, secondMarker, prefix, middle, suffix, false)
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
    }

}
