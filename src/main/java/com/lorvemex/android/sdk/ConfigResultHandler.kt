package com.lorvemex.android.sdk

import kotlin.concurrent.withLock

/**
 * Callback object for a config fetch, holding the config pair that was current when the fetch
 * began.
 */
internal class ConfigResultHandler(private val lorvemex: Lorvemex, private val config: AdConfig.ConfigPair) : (Result<AdConfig.ConfigPair, Error>)->Unit {
    override fun invoke(result: Result<AdConfig.ConfigPair, Error>) {
        lorvemex.handleConfigResult(result, config)
    }
}

private fun Lorvemex.handleConfigResult(getConfigResult: Result<AdConfig.ConfigPair, Error>, config: AdConfig.ConfigPair) {
    Lorvemex.lorvemexSafeCall {
        when (getConfigResult) {
            is Result.Success -> {
                // A fetched config replaces the current one and is persisted; its own failures
                // come back through TimedUpdateResultHandler rather than here.
                update(getConfigResult.value, config, reloadScanningScript = false, applySavedState = true, TimedUpdateResultHandler(this))
                null
            }
            is Result.Failure -> { Error.TimedUpdate.create(getConfigResult.error) }
        }
    }?.also { lorvemexError ->
        try {
            // The base config is read under the lock so the report matches the state at the moment
            // of failure.
            val baseConfig = lock.withLock { configHolder.baseConfig }
            Werror.fromError(lorvemexError, baseConfig, Lorvemex.instanceId)?.let { Lorvemex.reportWerror(it, baseConfig) }
        } catch (e: Throwable) {
            // Reporting failures are swallowed so they never reach the host app
        }
    }
}
