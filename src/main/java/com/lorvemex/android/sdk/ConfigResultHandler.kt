package com.lorvemex.android.sdk

/**
 * Callback object for a config fetch, holding the config pair that was current when the fetch
 * began.
 */
internal class ConfigResultHandler(private val lorvemex: Lorvemex, private val config: BaseConfig.ConfigPair) : (Result<BaseConfig.ConfigPair, Error>)->Unit {
    override fun invoke(result: Result<BaseConfig.ConfigPair, Error>) {
        lorvemex.handleConfigResult(result, config)
    }
}

private fun Lorvemex.handleConfigResult(getConfigResult: Result<BaseConfig.ConfigPair, Error>, config: BaseConfig.ConfigPair) {
    lorvemexSafeCall {
        when (getConfigResult) {
            is Result.Success -> {
                // A fetched config replaces the current one and is persisted; its own failures
                // come back through TimedUpdateResultHandler rather than here.
                updateConfig(getConfigResult.value, config, firstStart = false, saveConfig = true, TimedUpdateResultHandler(this))
                null
            }
            is Result.Failure -> { Error.TimedUpdate.create(getConfigResult.error) }
        }
    }?.also { lorvemexError ->
        try {
            // The base config is read under the lock so the report matches the state at the moment
            // of failure.
            val baseConfig = withLock { stateProvider.configPair.baseConfig }
            reportError(lorvemexError, baseConfig = baseConfig)
        } catch (e: Throwable) {
            // Reporting failures are swallowed so they never reach the host app
        }
    }
}
