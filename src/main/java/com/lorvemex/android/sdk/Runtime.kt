package com.lorvemex.android.sdk

import android.app.ActivityManager
import android.content.Context
import android.webkit.WebView
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * The SDK's runtime helpers: method hooks (installed by the native engine, RuntimeHooks) and
 * memory readings, and plain Java reflection over objects of classes the SDK can't link against.
 */
internal object Runtime {
    /** Parameter types of a hooked method. */
    class Signature(val parameterTypes: Array<Class<*>>)

    /**
     * Only Installed carries an id that can later be uninstalled. install() produces only
     * Installed or Hook0Failed.
     */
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

    /** A class by name; its methods are looked up by name and parameter types. */
    class ClassInfo(val name: String, val platformClass: Class<*>) {
        fun className(): String = name

        /** The name with the runtime class's own (binary) name, which tells apart classes without a canonical name. */
        fun description(): String = "$name [${platformClass.name}]"

        /**
         * getMethod finds only public methods, inherited ones included. Any lookup error becomes
         * RuntimeMethodNotFound with the cause's text.
         */
        fun getFunction(name: String, parameterTypes: Array<Class<*>>): Result<Function, Error> = try {
            // Made accessible so that a public method of a non-public class can be called.
            Result.Success(Function(platformClass.getMethod(name, *parameterTypes).also { runCatching { it.isAccessible = true } }))
        } catch (e: Throwable) {
            Result.Failure(Error.RuntimeMethodNotFound.create(description(), name, e.toString()))
        }

        /** A method without parameters. */
        fun getter(name: String): Result<LookupResult, Error> = getFunction(name, arrayOf()).map { LookupResult(it) }

        object ClassLoaders {
            /**
             * initialize = false loads the class without running its static initializers. A null
             * classLoader means the bootstrap loader.
             */
            fun findClass(name: String, classLoader: ClassLoader?): Result<ClassInfo, Error> = try {
                Result.Success(ClassInfo(name, Class.forName(name, false, classLoader)))
            } catch (e: Throwable) {
                Result.Failure(Error.RuntimeClassNotFound.create(name, e.toString()))
            }
        }
    }

    class RuntimeInstance(val classInfo: ClassInfo, val instance: Any) {
        fun className(): String = classInfo.className()

        fun description(): String = "instance of ${classInfo.description()}"
    }

    class FieldInfo(val classInfo: ClassInfo, val name: String, val field: Field, val typeInfo: ClassInfo) {
        fun description(): String = "${classInfo.description()}.${field.name}: ${typeInfo.description()}"
    }

    class Function(val method: Method) {
        fun name(): String = method.name

        /** Calls the method on the instance; cast checks that the value returned has the type asked for. */
        fun <T> invoke(instance: RuntimeInstance, arguments: Array<out Any?>, type: Class<T>, cast: (Any?, Class<T>) -> Result<T?, Error>): Result<T?, Error> {
            val value = try {
                method.invoke(instance.instance, *arguments)
            } catch (e: Throwable) {
                // Reflection wraps the method's own exception, so the cause is reported when there
                // is one.
                return Result.Failure(Error.RuntimeMethodInvokeException.create(instance.description(), name(), (e.cause ?: e).toString()))
            }
            return cast(value, type)
        }
    }

    /** A method that was looked up. */
    class LookupResult(val function: Function)

    /** What the hook needs from the platform: WebView.loadDataWithBaseURL with five String parameters. */
    fun checkRequirements(): Result<LoadDataHolder, Error> =
        ClassInfo(WebView::class.java.name, WebView::class.java)
            .getFunction("loadDataWithBaseURL", Array<Class<*>>(5) { String::class.java })
            .map { LoadDataHolder(LookupResult(it)) }

    /**
     * Throws ClassCastException when instance is not a WebView.
     */
    fun unsafeCastToWebView(instance: Any): WebView = instance as WebView

    /**
     * A null id from RuntimeHooks.install is reported as Hook0Failed.
     */
    fun install(vararg signatures: Signature): HookState =
        RuntimeHooks.install(*signatures.map { it.parameterTypes }.toTypedArray())?.let { HookState.Installed(it) } ?: HookState.Hook0Failed
    /**
     * Only an Installed state reaches RuntimeHooks, so a failed install counts as NotInstalled.
     */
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
        // Heap in use over the most the heap may grow to. For example, 64 MB in use of a 256 MB
        // maximum gives 0.25.
        val heap = java.lang.Runtime.getRuntime().let { (it.totalMemory() - it.freeMemory()).toDouble() / it.maxMemory() }
        // Null without a context or ActivityManager, or when totalMem is not positive, which also
        // avoids dividing by zero. For example, 1 GB available of 4 GB gives 0.75.
        val system = (context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.let { manager ->
            ActivityManager.MemoryInfo().also { manager.getMemoryInfo(it) }.let { if (it.totalMem > 0) 1.0 - it.availMem.toDouble() / it.totalMem else null }
        }
        return MemoryUsage(system, heap)
    }
}

/** Checks the values that reflective calls return. */
internal object Util {
    /**
     * A null result passes for any requested type as Success(null).
     */
    fun <T> safeCast(value: Any?, type: Class<T>): Result<T?, Error> = when {
        value == null -> Result.Success(null)
        // isInstance is always false for primitive Class objects, so boxed results must be asked
        // for by their wrapper class.
        type.isInstance(value) -> Result.Success(type.cast(value))
        else -> Result.Failure(Error.RuntimeMethodResultHasUnexpectedType.create(value.javaClass, type))
    }
}

/** An installed (or failed) hook; only an installed one is active, with its callback id. */
internal class RuntimeHandle(val hookState: Runtime.HookState) {
    /**
     * The state is derived on each read. Every state other than Installed maps to Failed, never to
     * Initial or Stopped.
     */
    val state: Runtime.State
        get() = when (hookState) {
            is Runtime.HookState.Installed -> Runtime.State.Active(hookState.id)
            else -> Runtime.State.Failed
        }
}
