package com.lorvemex.android.sdk

import android.content.Context
import android.net.http.HttpResponseCache
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds one SDK instance's mutable state; fields that several threads touch are meant to be
 * guarded by lock, and UI work goes through mainHandler.
 */
class Lorvemex(@JvmField val settings: Settings) {

    @JvmField
    var scanningScript: ScanningScript? = null

    @JvmField
    var configStore: ConfigStore? = null

    @JvmField
    var scheduledTask: ScheduledFuture<*>? = null

    @JvmField
    var monitor: Monitor? = null

    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val slotMatcher = SlotMatching.Matcher()

    /**
     * Insertion-ordered sets, so iteration follows registration order and registering the same
     * object twice has no effect.
     */
    @JvmField
    val webViews = LinkedHashSet<Any>()

    @JvmField
    val listeners = LinkedHashSet<Any>()

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Selects which placements an operation applies to: every placement, one placement id, or
     * none.
     */
    abstract class PlacementTarget {
        object All : PlacementTarget()

        class Specific(@JvmField val placementId: String) : PlacementTarget()

        object None : PlacementTarget()
    }

    companion object {
        /**
         * A single worker thread, so work submitted here runs one task at a time in submission
         * order and is shared by all instances.
         */
        @JvmField
        val executor: ExecutorService = Executors.newSingleThreadExecutor()

        /**
         * Handles the result of fetching the config: checks the runtime requirements, sets up the
         * HTTP response cache if enabled and applies the config to the new instance. Failures are
         * delivered together with the base config they belong to.
         */
        fun handleGetConfigResult(
            function: (Result<*, *>, BaseConfig) -> Unit,
            newInstance: Lorvemex,
            initialConfigWithConfigForAllWebViews: BaseConfig.ConfigPair,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            val initialBaseConfig = initialConfigWithConfigForAllWebViews.baseConfig
            val deliver: (Result<*, *>) -> Unit = { deliverPairResult(function, it) }
            // Null means nothing to report here; on success the result is delivered by the update
            // handler, not by this method.
            val failure: Pair<*, *>? = try {
                val result: Result<*, *> = when (getConfigResult) {
                    is Result.Success -> {
                        // The cast throws if the success value is not a ConfigPair; the outer
                        // catch then turns that into an Unexpected failure paired with the initial
                        // base config.
                        val value = getConfigResult.value as BaseConfig.ConfigPair
                        val config = value.baseConfig
                        val runtimeResult = Runtime.checkRequirements(
                            config.osRequirement,
                            config.webViewRequirement,
                            config.sdkRequirement,
                            config.appRequirement,
                            config.deviceRequirement
                        )
                        // When the requirements are not met, no cache is installed and the config
                        // is not applied; the requirement failure itself is reported below.
                        if (runtimeResult is Result.Success) {
                            // A cache setup problem is only logged and reported; it never stops
                            // the config from being applied.
                            val setupError: Error? = try {
                                if (config.isHttpCacheEnabled) {
                                    // The response cache is process-wide, so an already installed
                                    // one is left alone rather than replaced.
                                    if (HttpResponseCache.getInstalled() == null) {
                                        val context: Context? = AppContextHolder.getAppContext()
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
                                val unexpected = Error.Unexpected.from(e)
                                try {
                                    // Logging itself may throw, for example outside an Android
                                    // runtime, so its failure is swallowed so that the original
                                    // error is not lost.
                                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                                } catch (logError: Throwable) {
                                }
                                unexpected
                            }
                            if (setupError != null) {
                                // Reporting is best effort; any exception here is dropped so the
                                // config is still applied.
                                try {
                                    val localizedMessage = setupError.localizedMessage
                                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                                    val werror = Werror.Factory.fromError(setupError, config, instanceId)
                                    if (werror != null) {
                                        reportError(werror, config)
                                    }
                                } catch (e: Throwable) {
                                }
                            }
                            // Delivery of the success result happens through UpdateResultHandler
                            // once the update finishes.
                            newInstance.updateConfig(
                                value,
                                initialConfigWithConfigForAllWebViews,
                                true,
                                false,
                                UpdateResultHandler(config, deliver, environment, newInstance)
                            )
                        }
                        // The requirement check result, not the update outcome, decides whether a
                        // failure is delivered from here.
                        runtimeResult
                    }
                    is Result.Failure -> Result.Failure(getConfigResult.error)
                }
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
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                // Any exception along the way, including a failed cast, ends in exactly one
                // failure delivery.
                Pair(unexpected, initialBaseConfig)
            }
            if (failure != null) {
                deliver(Result.Failure(failure))
            }
        }

        /** Splits a result carrying a (value or error, base config) pair and hands both parts on. */
        fun deliverPairResult(function: (Result<*, *>, BaseConfig) -> Unit, result1: Result<*, *>) {
            // Expects both success and failure payloads to be Pairs whose second element is a
            // BaseConfig; any other shape throws a ClassCastException to the caller.
            val pair: Pair<Result<*, *>, Any?> = when (result1) {
                is Result.Success -> {
                    val value = result1.value as Pair<*, *>
                    Pair(Result.Success(value.first), value.second)
                }
                is Result.Failure -> {
                    val error = result1.error as Pair<*, *>
                    Pair(Result.Failure(error.first), error.second)
                }
            }
            function(pair.component1(), pair.component2() as BaseConfig)
        }

        /**
         * Adapter that passes its arguments through unchanged, so a four-argument handler can be
         * bound to a callback.
         */
        fun forwardGetConfigResult(
            function: (Lorvemex, BaseConfig.ConfigPair, Environment, Result<*, *>) -> Unit,
            lorvemex: Lorvemex,
            configPair: BaseConfig.ConfigPair,
            environment: Environment,
            getConfigResult: Result<*, *>
        ) {
            function(lorvemex, configPair, environment, getConfigResult)
        }

        /**
         * Same as calling function directly with the arguments swapped into (result, baseConfig)
         * order.
         */
        fun deliverResult(function: (Result<*, *>, BaseConfig) -> Unit, baseConfig: BaseConfig, result: Result<*, *>) {
            function(result, baseConfig)
        }

        /** Parses a config downloaded from the CDN and resolves it for the current environment. */
        fun handleConfigDownload(
            baseConfig: BaseConfig,
            function: (Result<*, *>) -> Unit,
            sampleOverride: Double?,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            // Every failure, whether from the download, the parsing or the resolving, is wrapped
            // with the URL so that reports show which config source failed.
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val value = downloadResult.value as ByteArray
                        val strategy = DecodingStrategy(CdnConfig.decoder)
                        val parseResult = Decoding.decode(value, strategy, DecodingContext(Decoding))
                        when (parseResult) {
                            is Result.Success -> {
                                val cdnConfig = parseResult.value as CdnConfig
                                // A caller-supplied sample takes precedence over the default one.
                                val sample = sampleOverride ?: defaultSample
                                val resolveResult = cdnConfig.resolve(sample, Environment.current())
                                when (resolveResult) {
                                    is Result.Success -> Result.Success(resolveResult.value)
                                    is Result.Failure -> Result.Failure(
                                        Error.ConfigCDNRetrieval.from(url.toString(), resolveResult.error as Error)
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(
                                Error.ConfigCDNRetrieval.from(url.toString(), parseResult.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ConfigCDNRetrieval.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // Failures are logged and reported against the base config that was current before
            // this download, and reporting never prevents the callback.
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    val localizedMessage = error.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.Factory.fromError(error, baseConfig, instanceId)
                    if (werror != null) {
                        reportError(werror, baseConfig)
                    }
                }
            } catch (e: Throwable) {
            }
            // The callback is always invoked exactly once, with either the resolved config or the
            // wrapped error.
            function(result)
        }

        /** Turns a downloaded scanning script into a [ScanningScript]. */
        fun handleScanningScriptDownload(
            baseConfig: BaseConfig,
            function: (Result<*, *>) -> Unit,
            url: URL,
            downloadResult: Result<*, *>
        ) {
            // The payload must be valid UTF-8 text; invalid bytes become a ScanningScriptDownload
            // failure that carries the URL.
            val result: Result<*, *> = try {
                when (downloadResult) {
                    is Result.Success -> {
                        val value = downloadResult.value as ByteArray
                        val textResult = Decoding.decodeUtf8(value)
                        when (textResult) {
                            is Result.Success -> Result.Success(ScanningScript(textResult.value as String))
                            is Result.Failure -> Result.Failure(
                                Error.ScanningScriptDownload.from(url.toString(), textResult.error as Error)
                            )
                        }
                    }
                    is Result.Failure -> Result.Failure(
                        Error.ScanningScriptDownload.from(url.toString(), downloadResult.error as Error)
                    )
                }
            } catch (e: Throwable) {
                val unexpected = Error.Unexpected.from(e)
                try {
                    Log.e("LorvemexSDK", "Unexpected error $unexpected")
                } catch (logError: Throwable) {
                }
                Result.Failure(unexpected)
            }
            // The reporting mirrors handleConfigDownload: log, then report if a Werror can be
            // built, and swallow any exception.
            try {
                if (result is Result.Failure) {
                    val error = result.error as Error
                    val localizedMessage = error.localizedMessage
                    Log.e("LorvemexSDK", "Error: <${localizedMessage ?: "No description"}>")
                    val werror = Werror.Factory.fromError(error, baseConfig, instanceId)
                    if (werror != null) {
                        reportError(werror, baseConfig)
                    }
                }
            } catch (e: Throwable) {
            }
            // The callback is invoked even when reporting fails.
            function(result)
        }
    }
}
