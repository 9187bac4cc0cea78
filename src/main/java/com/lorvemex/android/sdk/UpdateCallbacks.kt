/*
 * Collects the outcomes of the update steps. Each report method records a failure's error under
 * stateLock, then hands that step's callback either the success value or a bare Failure(Unit),
 * outside the lock. Completion is counted separately: decrementAndNotify lowers pendingCount and
 * fires doneCallback once, with every gathered error, when the count reaches zero. pendingCount
 * starts at zero and is never raised in this class, and no report method calls decrementAndNotify.
 * Whoever starts the steps must therefore set the count before any step finishes, and call
 * decrementAndNotify after each report.
 */
package com.lorvemex.android.sdk

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

internal class UpdateCallbacks(
    onUninstallHooksResult: (Result<Unit, Unit>) -> Unit,
    onInstallHooksResult: (Result<InstalledHooks, Unit>) -> Unit,
    onRemoveScanningScriptTemplateResult: (Result<Unit, Unit>) -> Unit,
    onDownloadScanningScriptTemplateResult: (Result<TextHolder, Unit>) -> Unit,
    onRemoveScanningScriptPrecompiledWithConfigForAllWebViews: (Result<Unit, Unit>) -> Unit,
    onPrecompileScanningScriptWithConfigToAllWebViews: (Result<ScriptSlices, Unit>) -> Unit,
    onStopUpdateTimerResult: (Result<Unit, Unit>) -> Unit,
    onStartUpdateTimerResult: (Result<ScheduledFuture<*>, Unit>) -> Unit,
    doneCompletion: (Result<Unit, List<Error>>) -> Unit,
) {
    val uninstallHooksCallback = onUninstallHooksResult
    val installHooksCallback = onInstallHooksResult
    val removeScanTemplateCallback = onRemoveScanningScriptTemplateResult
    val downloadScanTemplateCallback = onDownloadScanningScriptTemplateResult
    val removePrecompiledCallback = onRemoveScanningScriptPrecompiledWithConfigForAllWebViews
    val precompileCallback = onPrecompileScanningScriptWithConfigToAllWebViews
    val stopUpdateTimerCallback = onStopUpdateTimerResult
    val startUpdateTimerCallback = onStartUpdateTimerResult
    val doneCallback = doneCompletion

    /**
     * Guards pendingCount, completed and errors; every callback here is invoked only after the
     * lock is released.
     */
    val stateLock = ReentrantLock()
    /**
     * Number of steps still outstanding; each decrementAndNotify lowers it by one.
     */
    var pendingCount = 0
    /**
     * Set when done fires, so a count that later returns to zero cannot fire done a second time.
     */
    var completed = false
    /**
     * Errors from failed steps in report order; done receives a copy taken under the lock.
     */
    val errors = mutableListOf<Error>()

    // Calls the done callback once, when the last pending step has finished.
    fun decrementAndNotify() {
        // Example: with pendingCount 2, the first call leaves 1 and notifies nothing. The second
        // leaves 0, sets completed and snapshots errors, so done gets Success(Unit) if none were
        // recorded, otherwise Failure with the list.
        val (notifyDone, completion) = stateLock.withLock {
            pendingCount = pendingCount - 1
            val notifyDone = pendingCount == 0 && !completed
            completed = completed || notifyDone
            val completion: Result<Unit, List<Error>> =
                if (errors.isNotEmpty()) Result.Failure(errors.toList()) else Result.Success(Unit)
            notifyDone to completion
        }
        // Invoked outside the lock so other threads reporting results are not blocked while the
        // callback runs.
        if (notifyDone) {
            doneCallback.invoke(completion)
        }
    }

    /**
     * Only a failure touches shared state: its error is kept for the done result, while the step's
     * callback sees just Failure(Unit).
     */
    fun reportDownloadTemplateResult(result: Result<TextHolder, Error>) {
        val res: Result<TextHolder, Unit> = stateLock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        downloadScanTemplateCallback.invoke(res)
    }

    /**
     * Same pattern as the download report; a success carries no value.
     */
    fun reportUninstallResult(result: Result<Unit, Error>) {
        val res: Result<Unit, Unit> = stateLock.withLock {
            when (result) {
                is Result.Success -> Result.Success(Unit)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        uninstallHooksCallback.invoke(res)
    }

    /**
     * Precompile failures also join the errors that done will report.
     */
    fun reportPrecompileResult(result: Result<ScriptSlices, Error>) {
        val res: Result<ScriptSlices, Unit> = stateLock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        precompileCallback.invoke(res)
    }

    /**
     * A success passes the InstalledHooks value through to the callback unchanged.
     */
    fun reportInstallHooksResult(result: Result<InstalledHooks, Error>) {
        val res: Result<InstalledHooks, Unit> = stateLock.withLock {
            when (result) {
                is Result.Success -> Result.Success(result.value)
                is Result.Failure -> {
                    errors.add(result.error)
                    Result.Failure(Unit)
                }
            }
        }
        installHooksCallback.invoke(res)
    }
}
