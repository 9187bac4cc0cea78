package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.net.MalformedURLException
import java.net.URI
import java.net.URISyntaxException
import java.util.Random
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

public class Lorvemex {

    @JvmField
    val settings: Settings

    @JvmField
    var configHolder: Config.ConfigWrapper

    @JvmField
    val adapterState: ScanningScriptSource

    @JvmField
    val lock = ReentrantLock()

    @JvmField
    val slotMatcher = SlotMatching.SlotMatcher()

    @JvmField
    val pendingCallbacks = LinkedHashMap<String, CallbackAction>()

    @JvmField
    var scriptSlices: ScriptSlices? = null

    @JvmField
    var scanningScript: ScanningScript? = null

    @JvmField
    val webViews = LinkedHashSet<WeakWebView>()

    @JvmField
    val listeners = LinkedHashSet<LorvemexEventListener>()

    @JvmField
    var scheduledTask: ScheduledFuture<*>? = null

    @JvmField
    var configStore: InstalledUpdate? = null

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    @JvmField
    val webViewClient: LorvemexNativeScanningWebViewClient

    sealed class PlacementState {
        object Idle : PlacementState()
        class Placed(@JvmField val placementId: String) : PlacementState()
        object Cleared : PlacementState()
    }

    @Throws(MalformedURLException::class)
    fun update(
        configWithWebViewOverridesNew: Config.ConfigWrapper,
        configWithWebViewOverridesOld: Config.ConfigWrapper,
        reloadScanningScript: Boolean,
        applySavedState: Boolean,
        completionWrapped_mayLock: (Result<Unit, Error>) -> Unit
    ) {
        applyConfig(
            configWithWebViewOverridesNew,
            reloadScanningScript,
            applySavedState,
            UpdateCallbacks(
                { storeScanningScriptTemplate(this, it) },
                { storeHooksManager(this, it) },
                { stopScanning(this, it) },
                { storeScanningScript(this, it) },
                { clearScanningState(this, it) },
                { onHooksUninstalled(this, it) },
                { cancelScheduledTask(this, it) },
                { storeScheduledTask(this, it) },
                { mapUpdateResult(completionWrapped_mayLock, it) }
            )
        )
    }

    @Throws(MalformedURLException::class)
    fun applyConfig(
        config: Config.ConfigWrapper,
        reloadScanningScript: Boolean,
        applySavedState: Boolean,
        callbacks: UpdateCallbacks
    ) {
        // The old values are captured and the new config stored in one locked step, so every later
        // decision compares against a consistent snapshot even if another update runs
        // concurrently.
        val oldConfigWrapper: Config.ConfigWrapper
        val oldTemplate: ScanningScript?
        val oldHooksManager: InstalledUpdate?
        lock.withLock {
            oldConfigWrapper = configHolder.copy()
            oldTemplate = scanningScript
            oldHooksManager = configStore
            configHolder = config
        }
        val newConfig = config.config
        val oldConfig = oldConfigWrapper.config

        val adapterState = this.adapterState

        // The new config is reported through the old config's reporting settings, and only when
        // the old config had in-app reporting enabled.
        if (oldConfig.inAppEnabled) {
            val newConfigReport = Report(
                "InAppUpdate",
                DataValue.DictionaryValue(
                    mapOf(
                        "configRandom" to DataValue.NumberValue(configRandom),
                        "additionalConfigsRandomOverride" to DataValue.Null,
                        "config" to ConfigSerializer.encodeConfig(newConfig)
                    )
                )
            )
            reportWerror(Werror.fromReport(newConfigReport, newConfig.appInfo, instanceId), oldConfig)
        }

        val url = newConfig.buildScanningScriptUrl(baseUrl)

        // A config reports when it is sampled, scanning is enabled, and either in-app scanning or
        // the virtual memory check is on.
        val newConfigSendsReport = newConfig.sampled &&
            newConfig.scanningEnabled &&
            (newConfig.inAppScanning || newConfig.virtualMemoryCheck)
        // A config scans, and so needs hooks, when it is sampled, scanning is enabled, and either
        // in-app scanning is on or the sample rate is above zero.
        val newConfigScans =
            newConfig.sampled &&
            newConfig.scanningEnabled &&
            (newConfig.inAppScanning || newConfig.sampleRate > 0.0)
        // An unsampled config never schedules refreshes, whatever its time to live.
        val newInterval: Double? = if (newConfig.sampled) {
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

        // A forced reload re-downloads and reschedules without comparing against the old config,
        // and never tears down hooks, scanning state or the existing scheduled task.
        if (reloadScanningScript) {
            scheduledTaskInterval = newInterval
            shouldApplyScanningScript = newConfigSendsReport
            shouldClearScanningState = false
            shouldUninstallHooks = false
            shouldStopScanning = false
            shouldCancelScheduledTask = false
        } else {
            val oldConfigSendsReport = oldConfig.sampled &&
                oldConfig.scanningEnabled &&
                (oldConfig.inAppScanning || oldConfig.virtualMemoryCheck)
            val oldUrl = oldConfig.buildScanningScriptUrl(baseUrl)
            val oldInterval: Double? = if (oldConfig.sampled) {
                when (val ttl = oldConfig.configTimeToLive) {
                    is RefreshInterval.FixedInterval -> ttl.value
                    is RefreshInterval.NoInterval -> null
                }
            } else {
                null
            }
            val oldConfigScans =
                oldConfig.sampled && oldConfig.scanningEnabled &&
                (oldConfig.inAppScanning || oldConfig.sampleRate > 0.0)

            shouldStopScanning = oldConfigSendsReport && !newConfigSendsReport

            if (newConfigSendsReport) {
                // When saved state is being applied, or the old config did not report, the script
                // is always downloaded and applied again rather than reused.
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

                    // A failure to parse either URL counts as a changed URL, so the script is
                    // downloaded again instead of reusing a template that may not match.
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

                    // With the same URL the cached template is kept, and it is only refilled when
                    // the scanning info differs between old and new config.
                    if (urlUnchanged) {
                        shouldApplyScanningScript =
                            oldConfigWrapper.scanningInfo.value != config.scanningInfo.value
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

            // The scheduled task is replaced only when the interval changes; for example a change
            // from 300 to null cancels the old task and starts none.
            if (newInterval != oldInterval) {
                scheduledTaskInterval = newInterval
                shouldCancelScheduledTask = oldInterval != null
            } else {
                shouldCancelScheduledTask = false
            }
            // Hooks are installed or removed only on a transition between scanning and not
            // scanning, so repeated updates with the same state leave hooks untouched.
            shouldUninstallHooks = oldConfigScans && !newConfigScans
            shouldInstallHooks = !oldConfigScans && newConfigScans
            shouldClearScanningState = shouldStopScanning
        }

        if (shouldUninstallHooks) {
            if (oldHooksManager == null) {
                callbacks.reportHooksUninstallResult(Result.Success(Unit))
            } else {
                val installed = oldHooksManager.installed
                val uninstallResult: Result<Unit, Error> = when (Runtime.uninstall(installed.hookState).ordinal) {
                    0 -> Result.Failure(Error.Hook5.create())
                    1 -> Result.Success(Unit)
                    2 -> Result.Failure(Error.Hook6.create())
                    else -> throw NoWhenBranchMatchedException()
                }
                callbacks.reportHooksUninstallResult(uninstallResult)
            }
        }

        if (shouldInstallHooks) {
            // An existing hooks manager is reported as the install result instead of installing a
            // second set of hooks.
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
                // Every outcome keeps the hook state, even a failed one, so the attempt can still
                // be stored for later uninstalling.
                val attempt = when (hookState) {
                    is Runtime.HookState.Hook0Failed ->
                        HooksInstallAttempt(Result.Failure(Error.Hook0.create()), InstalledHooks(hookState))
                    is Runtime.HookState.Hook1Failed ->
                        HooksInstallAttempt(Result.Failure(Error.Hook1.create()), InstalledHooks(hookState))
                    is Runtime.HookState.Installed ->
                        HooksInstallAttempt(Result.Success(Unit), InstalledHooks(hookState))
                    is Runtime.HookState.Hook4Failed ->
                        HooksInstallAttempt(
                            Result.Failure(Error.Hook4.create(hookState.message)),
                            InstalledHooks(hookState)
                        )
                }
                when (val installResult = attempt.result) {
                    is Result.Success ->
                        callbacks.reportHooksInstallResult(Result.Success(InstalledUpdate(attempt.installed)))
                    is Result.Failure ->
                        callbacks.reportHooksInstallResult(Result.Failure(installResult.error))
                }
            } else {
                callbacks.reportHooksInstallResult(Result.Success(oldHooksManager))
            }
        }

        if (shouldStopScanning) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onStopScanning(success)
        }

        if (shouldClearScanningState) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onClearScanningState(success)
        }

        // The download step is counted before it starts so the final completion check waits for
        // it; onScanningScriptResult decrements the count when the download result arrives.
        if (shouldDownloadScanningScript) {
            callbacks.lock.withLock {
                callbacks.pendingCount++
            }
            val applyAfterDownload = shouldApplyScanningScript
            getScanningScript(newConfig) {
                onScanningScriptResult(callbacks, this, applyAfterDownload, config, adapterState, it)
            }
        } else if (shouldApplyScanningScript) {
            // Applying without downloading needs the previously stored template; without one the
            // step fails rather than downloading.
            if (oldTemplate == null) {
                callbacks.reportPrecompileResult(
                    Result.Failure(Error.ScanningScriptTemplateMissingUponCompilation)
                )
            } else {
                callbacks.reportPrecompileResult(fillScanningScript(oldTemplate, config, adapterState))
            }
        }

        if (shouldCancelScheduledTask) {
            val success = callbacks.lock.withLock { Result.Success(Unit) }
            callbacks.onCancelScheduledTask(success)
        }

        if (scheduledTaskInterval != null) {
            // The interval is truncated to whole seconds, so 90.9 becomes 90; the same value is
            // used as the initial delay and as the delay between runs.
            val seconds = scheduledTaskInterval.toLong()
            val future = scheduler.scheduleWithFixedDelay(
                { runScheduledUpdate(this) },
                seconds,
                seconds,
                TimeUnit.SECONDS
            )
            val success = Result.Success(future)
            val lockedSuccess = callbacks.lock.withLock { Result.Success(success.value) }
            callbacks.onStoreScheduledTask(lockedSuccess)
        }

        // Only the last outstanding step delivers the overall completion, and only once
        val (shouldComplete, completionResult) = callbacks.lock.withLock {
            // completed is latched true once, so a second caller that also sees pendingCount at
            // zero will not deliver the completion again.
            val shouldComplete = callbacks.pendingCount == 0 && !callbacks.completed
            callbacks.completed = callbacks.completed || shouldComplete
            // All errors collected by earlier steps are reported together; any single error turns
            // the whole update into a failure.
            val result = if (callbacks.errors.size > 0) {
                Result.Failure(callbacks.errors.toList())
            } else {
                Result.Success(Unit)
            }
            Pair(shouldComplete, result)
        }
        if (shouldComplete) {
            callbacks.completion(completionResult)
        }
    }

    fun checkSlotMatching(view: WebView, forceRematch: Boolean, function: (String) -> Unit) {
        val config = lock.withLock { configHolder.config }
        val slotMatcher = slotMatcher
        // Slot matching is only attempted when the config enables it; a disabled config yields a
        // failure and no match request is posted.
        val result: Result<Boolean, Error> = when (config.slotMatching.ordinal) {
            0 -> Result.Failure(Error.SlotMatchingDisabled)
            1 -> slotMatcher.lock.withLock {
                // A forced rematch drops the stored match first, so the match request below always
                // runs.
                if (forceRematch) {
                    clearSlotMatch(view)
                    Result.Success(false)
                } else {
                    val matches = slotMatcher.matches
                    val matched = matches.lock.withLock {
                        val entry = matches.entries[WeakKey(view)]
                        val value = entry?.reference?.get()
                        // Stale weak entries are purged while the matches lock is held, after the
                        // lookup for this view.
                        matches.purge()
                        value
                    }
                    Result.Success(matched != null)
                }
            }
            else -> throw NoWhenBranchMatchedException()
        }
        // A new match is requested on the main thread only when no live match exists for the view.
        if (result is Result.Success) {
            if (!result.value) {
                MainThread.post(Runnable { requestSlotMatch(this, view, function) })
            }
        }
    }

    public companion object {
        @JvmField
        var instance: Lorvemex? = null

        /**
         * The identifier keeps only the low 32 bits of a random long, so it fits in a UInt.
         */
        val instanceId: UInt = Random().nextLong().and(0xFFFFFFFFL).toUInt()

        @JvmField
        val backoffJitter = Random().nextDouble()

        @JvmField
        val retryJitter = Random().nextDouble()

        @JvmField
        val configRandom = Random().nextDouble()

        @JvmField
        val scheduler: ScheduledExecutorService = Executors.newScheduledThreadPool(0)

        @JvmField
        val baseUrl = UrlEnvironment()

        @JvmStatic
        fun mapUpdateResult(
            completion: (Result<Unit, Error>) -> Unit,
            result: Result<Unit, List<Error>>
        ) {
            // All collected errors are merged into one update error for the caller.
            val mapped: Result<Unit, Error> = when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> Result.Failure(Error.Update.fromList(result.error))
            }
            completion(mapped)
        }

        @JvmStatic
        fun onScanningScriptResult(
            callbacks: UpdateCallbacks,
            lorvemex: Lorvemex,
            reloadScanningScript: Boolean,
            config: Config.ConfigWrapper,
            adapterState: ScanningScriptSource,
            getScanningScriptResult: Result<ScanningScript, Error>
        ) {
            callbacks.reportDownloadTemplateResult(getScanningScriptResult)
            // The flag says whether the downloaded template should also be filled; when it is
            // false only the download result is recorded.
            val scriptResult = if (reloadScanningScript) {
                // Any exception while filling is turned into a failure, so decrementAndNotify
                // below still runs and the update can complete.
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
                    // Logging failures are ignored so they cannot stop the failure from being
                    // reported.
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
            // This decrement matches the increment made before the download and may deliver the
            // overall completion.
            callbacks.decrementAndNotify()
        }
    }
}
