package com.lorvemex.android.sdk

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import java.lang.reflect.Field
import java.net.MalformedURLException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.locks.ReentrantLock

class Lorvemex(settings: Settings, configHolder: AdConfig.ConfigPair, scanningScript: Config) {
    abstract class PlacementScope {
        object AnyPlacement : PlacementScope()

        class SpecificPlacement(val placementId: String) : PlacementScope()

        object NoPlacement : PlacementScope()
    }

    companion object {

        /**
         * Non-AdMob views return Success(null) rather than a failure. A null value means "not
         * applicable", while Failure means an AdMob class whose fields couldn't be read as
         * expected.
         */
        fun detectAdType(adapterView: WebView): Result<String?, Error> {
            val adapterClass = adapterView.javaClass
            val adAdapterClassInfo = Runtime.ClassInfo(adapterClass.canonicalName ?: "None", adapterClass)
            val runtimeInstance = Runtime.RuntimeInstance(adAdapterClassInfo, adapterView)

            // Check if this is an AdMob adapter
            if (!runtimeInstance.classInfo.name.startsWith("com.google.android.gms.ads") &&
                !runtimeInstance.classInfo.name.startsWith("com.google.android.gms.internal.ads")
            ) {
                return Result.Success(null)
            }

            val adTypeResult: Result<String, Error> = run {
                val classInfo = runtimeInstance.classInfo
                val declaredFields: Array<Field> = try {
                    classInfo.platformClass.declaredFields
                } catch (e: Throwable) {
                    return@run Result.Failure(
                        Error.RuntimeClassFieldsException.create(
                            classInfo.description(),
                            e.localizedMessage ?: "None"
                        )
                    )
                }

                // Collect the fields declared with a String type
                val stringFields = ArrayList<Runtime.FieldInfo>()
                for (field in declaredFields) {
                    val fieldType = field.type
                    val typeInfo = Runtime.ClassInfo(fieldType.canonicalName ?: "None", fieldType)
                    // Private fields must be made accessible before get(). If that is refused, the
                    // whole detection fails instead of skipping the field.
                    if (!field.isAccessible) {
                        try {
                            field.isAccessible = true
                        } catch (e: Throwable) {
                            return@run Result.Failure(
                                Error.RuntimeClassFieldNameSetAccessibleException.create(
                                    classInfo.description(),
                                    classInfo.name,
                                    field.toString(),
                                    e.localizedMessage ?: "None"
                                )
                            )
                        }
                    }
                    val fieldInfo = Runtime.FieldInfo(classInfo, classInfo.name, field, typeInfo)
                    // Only fields whose declared type is String are candidates. A field typed
                    // Object holding a String is not collected.
                    if (String::class.java.isAssignableFrom(fieldInfo.typeInfo.platformClass)) {
                        stringFields.add(fieldInfo)
                    }
                }

                // Read each field's value; unset or empty values stay ""
                val values = Array(stringFields.size) { "" }
                for ((index, fieldInfo) in stringFields.withIndex()) {
                    // Fields come from the view's own class, so this holds for every field here.
                    // It guards the reflective get against an instance of another class.
                    if (!fieldInfo.classInfo.platformClass.isAssignableFrom(runtimeInstance.classInfo.platformClass)) {
                        return@run Result.Failure(
                            Error.RuntimeFieldGetInstanceBelongsToUnexpectedClass.create(
                                runtimeInstance.description(),
                                fieldInfo.description(),
                                String::class.java.toString()
                            )
                        )
                    }
                    val fieldValue: Any? = try {
                        fieldInfo.field.get(runtimeInstance.instance)
                    } catch (e: Throwable) {
                        return@run Result.Failure(
                            Error.RuntimeFieldGetException.create(
                                runtimeInstance.description(),
                                fieldInfo.description(),
                                e.localizedMessage ?: "None"
                            )
                        )
                    }
                    if (fieldValue != null) {
                        // A non-null value in a String-typed field should already be a String.
                        // Anything else is reported with its class and text.
                        val stringValue = fieldValue as? String
                            ?: return@run Result.Failure(
                                Error.RuntimeFieldGetValueHasUnexpectedType.create(
                                    runtimeInstance.description(),
                                    fieldInfo.description(),
                                    fieldValue.javaClass.toString(),
                                    fieldValue.toString(),
                                    String::class.java.toString()
                                )
                            )
                        if (stringValue.isNotEmpty()) {
                            values[index] = stringValue
                        }
                    }
                }

                // Exactly one non-empty value is expected
                val nonEmptyValues = values.filter { it.isNotEmpty() }
                // The ad type is taken as the single non-empty String field of the view. For
                // example, fields ["", "banner", ""] give "banner"; ["a", "b"] is ambiguous and
                // reported with all values, order kept.
                when (nonEmptyValues.size) {
                    0 -> Result.Failure(Error.DetectionObservingGetAdTypeNoNonEmptyValues)
                    1 -> Result.Success(nonEmptyValues[0])
                    else -> Result.Failure(Error.DetectionObservingGetAdTypeMultipleNonEmptyValues.create(values))
                }
            }

            // Inner failures are wrapped so callers see one detection error carrying the specific
            // cause.
            return when (adTypeResult) {
                is Result.Success -> Result.Success(adTypeResult.value)
                is Result.Failure -> Result.Failure(Error.DetectionObservingGetAdType.create(adTypeResult.error))
            }
        }

        fun logError(error: Error) {
            // localizedMessage may be null, so a fixed text keeps the log line non-empty.
            val errorDescription = when {
                error.localizedMessage != null -> error.localizedMessage
                else -> "No description"
            }

            Log.e("LorvemexSDK", "Error: <$errorDescription>")
        }

        @Throws(MalformedURLException::class)
        fun initialize(settings: Settings, callback: InitializeCallback) {
            val initInstance: (Lorvemex, AdConfig.ConfigPair, Environment, Result<*, *>) -> Unit =
                { configSuccess, resultConfigPair, environment, result ->
                    completeInitialization(callback, configSuccess, resultConfigPair, environment, result)
                }
            val initLock = getInitLock()
            initLock.lock()
            // initLock makes the whole check-then-create sequence atomic: without it, two
            // concurrent initialize calls could both see no instance and both create one. A
            // non-null pair means initialization is refused or failed, and the callback runs after
            // the lock is released.
            val resultPair: Pair<Error, AdConfig>? = try {
                val staticLock = getStaticLock()
                staticLock.lock()
                // Both slots are read under one hold of the static lock so the pair is consistent.
                // The lock is released before touching either instance's own lock, so the two
                // locks are never held together here.
                val (lorvemex, pendingLorvemex) = try {
                    Pair(getInstance(), getPendingInstance())
                } finally {
                    staticLock.unlock()
                }

                if (lorvemex != null) {
                    lorvemex.lock.lock()
                    val copiedBaseConfig = try {
                        lorvemex.stateProvider.baseConfig.copy()
                    } finally {
                        lorvemex.lock.unlock()
                    }
                    // An instance that already finished initializing wins over a pending one. The
                    // caller still gets a copy of its base config, taken under that instance's
                    // lock, so later mutation can't reach the caller.
                    Pair(Error.LorvemexAlreadyInitialized, copiedBaseConfig)
                } else if (pendingLorvemex != null) {
                    pendingLorvemex.lock.lock()
                    val copiedBaseConfig = try {
                        pendingLorvemex.stateProvider.baseConfig.copy()
                    } finally {
                        pendingLorvemex.lock.unlock()
                    }
                    // A pending instance means an earlier initialize is still fetching its config.
                    // A second caller is refused instead of starting a parallel fetch.
                    Pair(Error.LorvemexRepeatedInitialization, copiedBaseConfig)
                } else {
                    val adConfig = AdConfig.create(settings, null, sharedInstanceID(), sharedMemoryThreshold(), sharedDelayJitter(), sharedBackoffJitter(), sharedTimeoutJitter())
                    when (val loadResult = Config.ScanningScriptSource.load()) {
                        is Result.Success -> {
                            val aConfig = loadResult.value
                            val configPair = adConfig.createConfigPair(aConfig.source)
                            val lorvemexInstance = Lorvemex(settings, configPair, aConfig)
                            val pendingLock = getStaticLock()
                            pendingLock.lock()
                            try {
                                // The new instance is published as pending before fetchConfig
                                // starts. Any initialize that arrives during the fetch then takes
                                // the repeated-initialization branch.
                                setPendingInstance(lorvemexInstance)
                            } finally {
                                pendingLock.unlock()
                            }
                            val environment = Environment.getInstance()
                            val android = environment.adapterName
                            Log.d("LorvemexSDK", "Environment: sdkVersionString <6.1.4>, android.manufacturer <${android.manufacturer}>, android.model <${android.model}>, android.versionCodename <${android.versionCodename}>, android.versionIncremental <${android.versionIncremental}>, android.versionSDKInt <${android.versionSDKInt}>, android.versionRelease <${android.versionRelease}>, android.utsSysname <${android.utsSysname}>, android.utsMachine <${android.utsMachine}>, android.utsRelease <${android.utsRelease}>, android.utsVersion <${android.utsVersion}>")
                            Log.d("LorvemexSDK", "Additional Configs Random: <${additionalConfigsRandom()}>")
                            // The fetch completes asynchronously. completeInitialization receives
                            // the result through the callback, so this branch yields null and
                            // initialize itself never reports success.
                            lorvemexInstance.fetchConfig(adConfig) { result ->
                                initInstance(lorvemexInstance, configPair, environment, result)
                            }
                            // Returning null here means the caller's callback is invoked only from
                            // the fetch completion, not below.
                            null
                        }
                        is Result.Failure -> Pair(loadResult.error, adConfig)
                    }
                }
            } finally {
                initLock.unlock()
            }

            if (resultPair != null) {
                // This runs outside initLock, so a callback that calls initialize again cannot
                // deadlock on it.
                callback.invoke(Result.Failure(resultPair.first), resultPair.second)
            }
        }
    }

    /**
     * Guards the mutable state below. Other instances' state is read only while holding their
     * lock, as initialize does.
     */
    private val lock: ReentrantLock = ReentrantLock()

    private var config: TextHolder? = null

    private var configHolder2: ScriptSlices? = null

    private var scheduledTask: ScheduledFuture<*>? = null

    private var configStore: WebViewHolder? = null

    private val slotMatcher: SlotMatching.SlotMatcher = SlotMatching.SlotMatcher()

    private val pendingCallbacks: LinkedHashMap<String, Any> = LinkedHashMap()

    private val webViews: LinkedHashSet<Any> = LinkedHashSet()

    private val listeners: LinkedHashSet<Any> = LinkedHashSet()

    /**
     * Bound to the main looper, so work posted through it runs on the UI thread, where WebView
     * calls belong.
     */
    private val mainHandler: Handler = Handler(Looper.getMainLooper())

    private val webViewClient: LorvemexNativeScanningWebViewClient
}
