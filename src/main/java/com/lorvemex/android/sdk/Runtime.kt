package com.lorvemex.android.sdk

import android.app.ActivityManager
import android.content.Context
import android.webkit.WebView

/**
 * The SDK's runtime helpers: method hooks (installed by the native engine, RuntimeHooks) and
 * memory readings.
 */
internal object Runtime {
    /** Parameter types of a hooked method. */
    class Signature(val parameterTypes: Array<Class<*>>)

    sealed class HookState {
        object Hook0Failed : HookState()
        object Hook1Failed : HookState()
        class Hook4Failed(val message: String) : HookState()
        class Installed(val id: Long) : HookState()
    }

    /** Ordinal 0: failed, 1: uninstalled, 2: nothing was installed. */
    enum class UninstallResult { Failed, Uninstalled, NotInstalled }

    /** A hook runtime's state; only an active one has a callback id. */
    sealed class State {
        object Initial : State()
        object Stopped : State()
        object Failed : State()
        class Active(val value: Long) : State()
    }

    /** Shares of the system memory and of the heap in use, from 0 to 1; null when not readable. */
    class MemoryUsage(val systemUsage: Double?, val heapUsage: Double?)

    fun install(vararg signatures: Signature): HookState =
        RuntimeHooks.install(*signatures.map { it.parameterTypes }.toTypedArray())?.let { HookState.Installed(it) } ?: HookState.Hook0Failed
    fun uninstall(hookState: HookState): UninstallResult = when {
        hookState !is HookState.Installed -> UninstallResult.NotInstalled
        RuntimeHooks.uninstall(hookState.id) -> UninstallResult.Uninstalled
        else -> UninstallResult.Failed
    }
    fun pauseHook(id: Long) = RuntimeHooks.pauseHook(id)
    fun unpauseHook(id: Long) = RuntimeHooks.unpauseHook(id)
    fun getOriginalCallPolicy(): Int = RuntimeHooks.getOriginalCallPolicy()
    fun nativeInvokeCallOriginalVoidMethod(id: Long, instance: WebView, baseUrl: String?, data: String, mimeType: String?, encoding: String?, historyUrl: String?) =
        RuntimeHooks.nativeInvokeCallOriginalVoidMethod(id, instance, baseUrl, data, mimeType, encoding, historyUrl)

    fun memoryUsage(context: Context?): MemoryUsage {
        val heap = java.lang.Runtime.getRuntime().let { (it.totalMemory() - it.freeMemory()).toDouble() / it.maxMemory() }
        val system = (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { manager ->
            ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }.let { if (it.totalMem > 0) 1.0 - it.availMem.toDouble() / it.totalMem else null }
        }
        return MemoryUsage(system, heap)
    }
}
